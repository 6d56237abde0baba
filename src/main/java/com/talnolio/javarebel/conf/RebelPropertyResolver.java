/*
 * Finds the properties file and tells whether it can be written now or created later.
 */
package com.talnolio.javarebel.conf;

import java.io.File;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class RebelPropertyResolver {

  /** The rebel.properties system property, else jrebel.properties in the product's home folder. */
  public static File getPropertiesFile() {
    String path = System.getProperty(RebelProperties.PROPERTY_REBEL_PROPERTIES);
    if (path == null || path.isEmpty())
      return new File(JRebelCommon.getUserHomeDir(), RebelProperties.REBEL_PROPERTIES_FILENAME);
    return new File(path);
  }

  public static boolean canWritePropertyFile() {
    File file = getPropertiesFile().getAbsoluteFile();
    // An existing path must be a regular, writable file; a directory of that name counts as not
    // writable.
    if (file.exists())
      return file.isFile() && file.canWrite();
    File dir = file.getParentFile();
    // For a file not yet there, climbs to the nearest existing ancestor, because creating the file
    // needs write access there; for /a/b/c.properties with only /a present, /a decides.
    while (dir != null && !dir.exists())
      dir = dir.getParentFile();
    return dir != null && dir.canWrite();
  }
}
