package com.talnolio.javarebel;

/**
 * A licence given for a myJRebel activation code.
 */
abstract class q extends m {

  Kind i() {
    return Kind.MYJREBEL;
  }

  abstract String p();

  abstract String q();

  abstract String r();
}
