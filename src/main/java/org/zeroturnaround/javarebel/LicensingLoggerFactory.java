/*
 * Creates licensing loggers by wrapping the SLF4J logger of the given name, so that callers get
 * errorEcho as well as the ordinary log calls.
 */
package org.zeroturnaround.javarebel;

import org.slf4j.LoggerFactory;

public class LicensingLoggerFactory {

  public static LicensingLogger getInstance(String name) {
    return new LicensingLogger(LoggerFactory.getLogger(name));
  }
}
