/*
 * Checks that starting the license notifier with an empty license home sends a recurring licensing
 * notification that links to trial activation. A renderer registered on the shared notifications
 * hub collects what is shown into a queue.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

class LicenseNotifierTest {

  @TempDir
  Path home;

  /**
   * Filled from the notifier's thread and drained by the test with a timed poll.
   */
  private final BlockingQueue<Notification> rendered = new LinkedBlockingQueue<>();
  private final UserNotificationRenderer renderer = (context, n) -> rendered.add(n);

  @AfterEach
  void tearDown() {
    // The notifier and the renderer list are static and shared, so both are undone after each test
    // to keep later tests from seeing this one's notifications.
    LicenseNotifier.dispose();
    UserNotifications.getInstance().removeUserNotificationRenderer(renderer);
    System.clearProperty("rebel.base");
  }

  @Test
  void machineWithoutLicenceGetsTheGetStartedNotification() throws Exception {
    System.setProperty("rebel.base", home.toString());
    UserNotifications.getInstance().addUserNotificationRenderer(renderer);

    LicenseNotifier.init(IDEContextType.IDEA, JRebelLicensing::getInstance);

    // The 20-second bound covers the notifier's own thread. poll returns null on timeout, which
    // then fails at the next line.
    Notification n = rendered.poll(20, TimeUnit.SECONDS);
    assertEquals(Area.LICENSING, n.getArea());
    assertEquals(Repeat.RECURRING, n.getRepeat());
    assertEquals("Get started with JRebel", ((HtmlMessageProducer) n.getMessageProducer()).getTitle());
    assertEquals("<a href=\"openLicenseActivation\">Activate your JRebel Trial.</a>", ((HtmlMessageProducer) n.getMessageProducer()).getBody());
  }
}
