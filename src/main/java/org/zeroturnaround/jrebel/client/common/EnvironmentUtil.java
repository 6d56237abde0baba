/*
 * Detects Windows from the os.name property, case-insensitively; an unset property gives false.
 */
package org.zeroturnaround.jrebel.client.common;

import java.util.Locale;

public class EnvironmentUtil {

  public static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
  }
}
