/*
 * Sends a one-time informational notification about the agent switch through the shared
 * notification queue.
 */
package org.zeroturnaround.jrebel.client.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Notifications of the client that belong to no other part.
 */
public class MiscNotifications {

  public static void showSwitchedToGriffinAgentBecauseOfJava9() {
    // Built step by step: area, level and repeat mode first, then the message, then immediate and
    // send.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
        .setMessage(new HtmlMessageProducer("JRebel agent switched",
            "The legacy JRebel agent does not support Java 9 or later, so the new JRebel agent is used."))
        .immediate()
        .send();
  }
}
