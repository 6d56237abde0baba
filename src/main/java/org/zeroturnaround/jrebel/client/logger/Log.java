package org.zeroturnaround.jrebel.client.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger of the IDE client. Messages take SLF4J-style {} arguments; a trailing Throwable is logged
 * with its stack trace.
 */
public class Log {

  private static final String IDE_LOG_FILE_NAME = "jrebel-ide.log";

  private final Logger logger;

  protected Log(Logger logger) {
    this.logger = logger;
  }

  public static Log getInstance(Class<?> klass) {
    return new Log(LoggerFactory.getLogger(klass));
  }

  /** Name of the IDE log file inside the product's home folder. */
  public String getIdeLogFileName() {
    return IDE_LOG_FILE_NAME;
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

  public void error(Throwable t) {
    logger.error(String.valueOf(t.getMessage()), t);
  }
}
