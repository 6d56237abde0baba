/*
 * Looks settings up through JRebelConfiguration's custom properties and puts defaults over missing
 * values: the given default for strings and booleans, the user.name system property for the user,
 * and a fixed default for the turnaround time.
 */
package com.talnolio.javarebel.conf;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Reads a setting from the system properties, else from the properties file.
 */
public class RebelConf {

  private static final String PROPERTY_FEATURE_FLAG = "rebel.feature_flag";

  public static String getProperty(String key) {
    return JRebelConfiguration.getDefault().getCustomProperty(key);
  }

  public static String getString(String key, String def) {
    String value = getProperty(key);
    return value != null ? value : def;
  }

  public static boolean getBooleanOrDefault(String key, boolean def) {
    String value = getProperty(key);
    // Any present value other than "true" (ignoring case, after trimming) reads as false, so " yes
    // " gives false.
    return value != null ? Boolean.parseBoolean(value.trim()) : def;
  }

  public static String getRebelUser() {
    return getString(RebelProperties.PROPERTY_REBEL_USER, System.getProperty("user.name"));
  }

  public static boolean isFeatureFlagEnabled() {
    return getBooleanOrDefault(PROPERTY_FEATURE_FLAG, false);
  }

  /** Seconds saved by one reload, as the statistics count it. */
  public static int turnaroundTime() {
    // A missing property makes trim throw NullPointerException, and a non-number throws
    // NumberFormatException; both fall back to the default, so " 30 " gives 30 but "30s" gives the
    // default.
    try {
      return Integer.parseInt(getProperty(RebelProperties.PROPERTY_REBEL_STATS_TIME).trim());
    }
    catch (RuntimeException e) {
      return RebelProperties.DEFAULT_TURNAROUND_TIME;
    }
  }
}
