package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Severity of a notification; the Builder falls back to UNDEFINED when no level is given.
 */
public enum Level {

  UNDEFINED, INFO, WARNING, ERROR;
}
