package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.Serializable;

/**
 * Listens to the state changes of one notification.
 */
public interface UserNotificationEventListener extends Serializable {

  void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification);
}
