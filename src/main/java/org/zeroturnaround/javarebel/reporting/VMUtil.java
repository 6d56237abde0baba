package org.zeroturnaround.javarebel.reporting;

import java.io.File;

/**
 * Tells what kind of virtual machine the process runs in.
 */
public class VMUtil {

  public static boolean runsInDocker() {
    return new File("/.dockerenv").exists();
  }

  public static boolean isVagrantDetected() {
    return new File("/vagrant").isDirectory();
  }
}
