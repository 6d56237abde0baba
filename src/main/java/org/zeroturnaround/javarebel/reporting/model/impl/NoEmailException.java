package org.zeroturnaround.javarebel.reporting.model.impl;

/**
 * Thrown when a message keyed by e-mail is built for a licence without one.
 */
public class NoEmailException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public NoEmailException() {
    super("The licence has no e-mail");
  }
}
