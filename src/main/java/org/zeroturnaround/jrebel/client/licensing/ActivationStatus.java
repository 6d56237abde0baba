/*
 * Wraps a fault code and a message; each is* method compares the code with one constant. Equality
 * and hash go by both fields through reflection.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * State of a licence-server activation that waits for the user to confirm an email: one of the
 * fault codes 12 to 16 of {@link ActivationException}, with the server's message.
 */
public class ActivationStatus {

  private final int faultCode;
  private final LicensingMessage message;

  public ActivationStatus(int faultCode, LicensingMessage message) {
    this.faultCode = faultCode;
    this.message = message;
  }

  public boolean isPending() { return faultCode == ActivationException.REBEL_CLIENT_PENDING; }

  public boolean isConfirmed() { return faultCode == ActivationException.REBEL_CLIENT_CONFIRMED; }

  public boolean isTimeout() { return faultCode == ActivationException.REBEL_CLIENT_TIMED_OUT; }

  public boolean isConfirmationEmailFailed() { return faultCode == ActivationException.CONFIRMATION_EMAIL_FAILED; }

  public boolean isActivated() { return faultCode == ActivationException.REBEL_CLIENT_ACTIVATED; }

  public String getMessage() {
    // A null message gives null text, and toString then shows "null".
    return message == null ? null : message.getText();
  }

  @Override
  public boolean equals(Object o) {
    // Compares faultCode and message field by field, so two statuses match only when their
    // messages are equal too.
    return EqualsBuilder.reflectionEquals(this, o);
  }

  @Override
  public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  @Override
  public String toString() {
    return "ActivationStatus[" + faultCode + ", " + getMessage() + "]";
  }
}
