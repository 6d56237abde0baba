/*
 * Reads a licence file whole and checks that its bytes, read as ASCII, contain the UserLicense
 * class name; a file that passes still yields only the empty result of m.a().
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A licence file. It holds a signed {@link UserLicense}; anything else is no licence.
 */
class ba implements az {
  private final String path;

  ba(String path) {
    this.path = path;
  }

  public m a() throws h {
    byte[] bytes;
    try {
      bytes = Files.readAllBytes(new File(path).toPath());
    }
    catch (IOException e) {
      throw new h("Can't read the license file " + path + ".", e);
    }
    // A serialized Java object holds its class name as plain bytes, so ASCII decoding is enough to
    // find it.
    if (!new String(bytes, StandardCharsets.US_ASCII).contains(UserLicense.class.getName()))
      throw new h("The file " + path + " is not a license file.");
    return m.a();
  }
}
