package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.Serializable;

/**
 * Produces the content of a notification for the renderer.
 */
public interface MessageProducer extends Serializable {

  Object produceMessage(UserNotifications source, Notification notification, boolean extendInfo);
}
