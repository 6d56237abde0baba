package org.zeroturnaround.javarebel;

import org.slf4j.Logger;

/**
 * Logger of the licensing engine. errorEcho also prints the message to the console, so that the
 * user of a command line tool sees it.
 */
public class LicensingLogger {

  private final Logger logger;

  LicensingLogger(Logger logger) {
    this.logger = logger;
  }

  public void trace(String msg, Object... args) {
    logger.trace(msg, args);
  }

  public void debug(String msg, Object... args) {
    logger.debug(msg, args);
  }

  public void info(String msg, Object... args) {
    logger.info(msg, args);
  }

  public void warn(String msg, Object... args) {
    logger.warn(msg, args);
  }

  public void error(String msg, Object... args) {
    logger.error(msg, args);
  }

  public void errorEcho(String msg) {
    logger.error(msg);
    System.err.println(msg);
  }
}
