package org.zeroturnaround.javarebel.reporting;

/**
 * Versions of the optimizer plug-ins, which announce themselves by a system property; null when
 * the plug-in is not installed.
 */
public class OptimizerUtil {

  public static String getEclipseOptimizerVersion() {
    return System.getProperty("tools.optimizer-for-eclipse");
  }

  public static String getIntellijOptimizerVersion() {
    return System.getProperty("tools.optimizer-for-intellij");
  }
}
