package org.zeroturnaround.javarebel;

import org.slf4j.Logger;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Logger of the licensing engine. errorEcho also prints the message to the console, so that the
 * user of a command line tool sees it.
 */
public class LicensingLogger extends Log {

  LicensingLogger(Logger logger) {
    super(logger);
  }

  public void errorEcho(String msg) {
    error(msg);
    System.err.println(msg);
  }
}
