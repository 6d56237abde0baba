package com.talnolio.javarebel;

/**
 * A lease that the licence server granted: the signed licence it sent.
 */
class v {
  final byte[] lease;

  v(byte[] lease) {
    this.lease = lease;
  }
}
