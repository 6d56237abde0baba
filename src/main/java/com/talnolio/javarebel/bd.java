package com.talnolio.javarebel;

import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

class bd {
  /** A new client GUID. */
  static String a() {
    return UUID.randomUUID().toString();
  }

  /** The activation code as the user enters it. */
  static String a(byte[] code) {
    return code == null ? null : Base64.encodeBase64String(code);
  }
}
