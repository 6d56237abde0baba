package org.zeroturnaround.javarebel.reporting;

/**
 * Name of the running JVM implementation.
 */
public class JVMName {

  public static String detect() {
    return System.getProperty("java.vm.name");
  }
}
