package org.zeroturnaround.jrebel.ide.common.ui;

import java.util.regex.Pattern;

/**
 * Digits with optional spaces or dashes between them and an optional leading "+digit".
 */
public class PhoneFormFieldVerifier extends TextFormFieldVerifier {

  private static final Pattern PHONE = Pattern.compile("^\\s*(?:[+]\\d)?(?:[-\\s]*[\\d])+\\s*$");

  @Override
  public boolean isValid(String s) {
    return s != null && PHONE.matcher(s).matches();
  }
}
