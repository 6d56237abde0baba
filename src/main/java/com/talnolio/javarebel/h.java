package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * A licence could not be found, read or accepted. The cause may be the licence server's
 * ActivationException.
 */
class h extends Exception {
  private static final long serialVersionUID = 1L;

  h(String message) {
    super(message);
  }

  h(String message, Throwable cause) {
    super(message, cause);
  }

  LicensingMessage a() {
    return new LicensingMessage(getMessage());
  }
}
