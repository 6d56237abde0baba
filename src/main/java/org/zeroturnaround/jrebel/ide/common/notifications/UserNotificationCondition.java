package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.Serializable;

/**
 * Checked when a notification is due: false removes it instead of showing it.
 */
public interface UserNotificationCondition extends Serializable {

  boolean isNotificationValid(UserNotifications source, Notification notification);
}
