package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * States of a notification reported to its state listeners.
 */
public enum NotificationEvent {

  PLACED_TO_QUEUE, SHOWN, REMOVED;
}
