package com.talnolio.javarebel;

/**
 * Checks the signature of every licence found against the vendor's public key. This build holds no
 * such key, so no licence passes.
 */
class e {
  void a(m license) throws h {
    throw new h("The license signature cannot be verified.");
  }
}
