package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;

/**
 * A licence found by the engine, or the empty result when none was. It is valid only after the
 * validator has accepted it and b() has run, and while no error is recorded on it.
 */
class m {

  enum Kind { REMOTING, LICENSE_FILE, LICENSE_SERVER, MYJREBEL }

  private h error;
  private boolean valid;

  /** The empty result: no licence. */
  static m a() {
    return new m();
  }

  h g() {
    return error;
  }

  void a(h e) {
    error = e;
  }

  /** The last check, after the validator: a licence whose end has passed is refused. */
  void b() throws h {
    if (e())
      throw new h(k() == LicenceType.EVALUATION ? "Trial License expired." : "License expired.");
    valid = true;
  }

  boolean c() {
    return valid && error == null;
  }

  boolean e() {
    return m() != null && m().before(Calendar.getInstance());
  }

  boolean f() {
    return error != null;
  }

  LicenceType k() {
    return LicenceType.UNLICENSED;
  }

  Kind i() {
    return null;
  }

  /** Where the licence came from, as text. */
  String j() {
    return null;
  }

  /** The licence's id. */
  String o() {
    return null;
  }

  Calendar n() {
    return null;
  }

  Calendar m() {
    return null;
  }

  /** The order the licence was bought with. */
  String h() {
    return null;
  }
}
