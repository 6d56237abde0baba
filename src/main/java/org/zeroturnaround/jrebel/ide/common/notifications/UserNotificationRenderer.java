package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Shows notifications in the IDE; registered with {@link UserNotifications#addUserNotificationRenderer}.
 */
public interface UserNotificationRenderer {

  void renderNotification(UserNotifications context, Notification notification);
}
