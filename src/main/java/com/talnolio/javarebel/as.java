package com.talnolio.javarebel;

/**
 * myJRebel's answer to an activation code: a refusal, or the signed licence it sent.
 */
class as {
  private final String status;
  final byte[] license;

  as(String status, byte[] license) {
    this.status = status;
    this.license = license;
  }

  /** The code is not known. */
  boolean k() {
    return "INVALID_KEY".equals(status);
  }

  /** The code was activated too many times. */
  boolean m() {
    return "LIMIT_EXCEEDED".equals(status);
  }

  /** The user has not finished registering. */
  boolean l() {
    return "PARTIAL_REGISTRATION".equals(status);
  }
}
