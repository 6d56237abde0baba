package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * ONCE notifications leave the queue after they are shown; RECURRING ones are queued again.
 */
public enum Repeat {

  ONCE, RECURRING;
}
