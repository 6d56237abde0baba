package org.zeroturnaround.jrebel.client.common;

import com.talnolio.javarebel.conf.RebelProperties;

import java.io.File;

public class JRebelCommon {

  /**
   * The product's home folder, where its settings and logs live: the rebel.base system property,
   * else the REBEL_BASE environment variable, else .jrebel in the user's home.
   */
  public static File getUserHomeDir() {
    String base = System.getProperty(RebelProperties.PROPERTY_REBEL_BASE);
    if (base == null || base.isEmpty())
      base = System.getenv(RebelProperties.ENV_VARIABLE_REBEL_BASE);
    if (base == null || base.isEmpty())
      return new File(System.getProperty("user.home"), ".jrebel");
    return new File(base);
  }
}
