/*
 * Wraps one user-facing text so it can be compared, hashed, serialized and checked for blankness
 * as a value. Two messages are equal exactly when their texts are, and a null text is allowed
 * throughout.
 */
package org.zeroturnaround.javarebel;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A message of the licensing engine, shown to the user as is.
 */
public class LicensingMessage implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String text;

  public LicensingMessage(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public boolean isBlank() {
    return StringUtils.isBlank(text);
  }

  @Override
  public boolean equals(Object o) {
    // StringUtils.equals treats two null texts as equal, so two messages made from null compare
    // equal.
    return o instanceof LicensingMessage && StringUtils.equals(text, ((LicensingMessage) o).text);
  }

  @Override
  public int hashCode() {
    // A null text hashes to 0, which matches equals treating null texts as equal.
    return text == null ? 0 : text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
