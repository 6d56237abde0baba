package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

/**
 * Host translation for the vendor's web pages.
 */
public class MixPanelMetricsUtil {

  /** Rebel property naming the host that replaces the vendor's host, e.g. a staging or local one. */
  public static final String PROPERTY_STAGING_HOST = "rebel.ide.staging_host";

  /**
   * Returns the host from {@link #PROPERTY_STAGING_HOST} when it is set, else the given host.
   */
  public static String translateToStagingHost(String host) {
    return RebelConf.getString(PROPERTY_STAGING_HOST, host);
  }
}
