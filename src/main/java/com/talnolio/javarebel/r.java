package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicenceType;

/**
 * A licence handed over by a remote server.
 */
abstract class r extends m {

  Kind i() {
    return Kind.REMOTING;
  }

  abstract String s();

  abstract String q();

  abstract String r();

  abstract String t();

  abstract int u();

  abstract LicenceType p();
}
