package org.zeroturnaround.javarebel.reporting;

import java.util.Locale;

/**
 * Brings reported values to one form, so that equal things are counted together.
 */
public class StatisticsNormalizationUtil {

  /**
   * "1.8.0_292" gives "8", "11.0.2" gives "11" and "17" gives "17"; null stays null.
   */
  public static String normalizeJavaMajor(String javaVersion) {
    if (javaVersion == null) {
      return null;
    }
    String[] parts = javaVersion.split("[._+-]");
    return "1".equals(parts[0]) && parts.length > 1 ? parts[1] : parts[0];
  }

  /**
   * The IDE name in lower case, with the IntelliJ names given as "intellij"; null stays null.
   */
  public static String normalizeIdeName(String ideName) {
    if (ideName == null) {
      return null;
    }
    String name = ideName.trim().toLowerCase(Locale.ENGLISH);
    return name.contains("idea") || name.contains("intellij") ? "intellij" : name;
  }
}
