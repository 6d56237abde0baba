package com.talnolio.javarebel;

import java.io.File;

/**
 * A licence read from a signed licence file.
 */
abstract class p extends m {

  /** The seats the licence grants. */
  abstract static class Seats {
    abstract boolean b();

    abstract Integer c();
  }

  Kind i() {
    return Kind.LICENSE_FILE;
  }

  abstract String t();

  abstract Seats v();

  abstract String p();

  abstract String s();

  abstract String q();

  abstract String r();

  abstract File y();

  abstract String u();

  abstract String z();
}
