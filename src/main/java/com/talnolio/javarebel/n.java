/*
 * Marks lease-based licences as LICENSE_SERVER and leaves the server-specific details to
 * subclasses through abstract accessors.
 */
package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;

/**
 * A seat leased from a licence server.
 */
abstract class n extends m {

  Kind i() {
    return Kind.LICENSE_SERVER;
  }

  abstract String s();

  abstract int t();

  abstract boolean r();

  abstract String v();

  abstract String u();

  abstract List<String> w();

  abstract String x();

  abstract boolean y();

  abstract Calendar p();

  abstract Calendar q();
}
