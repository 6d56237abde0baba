/*
 * Exercises the notification hub end to end: sending, rendering and state events, recurrence under
 * a condition, blocking a type through its command, and the local HTTP server that turns posted
 * forms into notifications. Each test registers a queueing renderer and removes it afterwards.
 * rebel.base points at a temporary folder so preferences are kept per test.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

class UserNotificationsTest {

  @TempDir
  Path home;

  private final BlockingQueue<Notification> rendered = new LinkedBlockingQueue<>();
  /**
   * State events arrive from the hub's thread while the test reads them, hence the copy-on-write
   * list.
   */
  private final List<NotificationEvent> events = new CopyOnWriteArrayList<>();
  private final UserNotificationRenderer renderer = (context, n) -> rendered.add(n);

  @BeforeEach
  void setUp() {
    System.setProperty("rebel.base", home.toString());
    UserNotifications.getInstance().addUserNotificationRenderer(renderer);
  }

  @AfterEach
  void tearDown() {
    UserNotifications.getInstance().removeUserNotificationRenderer(renderer);
    System.clearProperty("rebel.base");
  }

  /**
   * All notifications here share one warning level and the same two-line HTML message, are set to
   * immediate and record each state event. Only the repeat mode and the type vary.
   */
  private Notification.Builder start(Repeat repeat, NotificationType type) {
    return UserNotifications.getInstance().startNotification(repeat, Area.JREBEL, Level.WARNING)
        .setMessage(new HtmlMessageProducer("Title", "line1\nline2")).setType(type).immediate()
        .addStateListener((event, source, n) -> events.add(event));
  }

  /**
   * Waits up to five seconds in 50 ms steps for REMOVED, and returns quietly on timeout so the
   * assertions that follow report the failure.
   */
  private void awaitRemoved() throws InterruptedException {
    for (int i = 0; i < 100 && !events.contains(NotificationEvent.REMOVED); i++) {
      Thread.sleep(50);
    }
  }

  @Test
  void queuedNotificationIsRenderedAndListenersSeeEachState() throws Exception {
    String uid = start(Repeat.ONCE, null).send();

    Notification n = rendered.poll(5, TimeUnit.SECONDS);
    assertEquals(uid, n.getUID());
    // getMessage(false) wraps the title and body in an HTML page and turns the body's newline into
    // a br tag.
    assertEquals("<html><head><title>Title</title></head><body>line1<br/>line2</body></html>", n.getMessage(false));
    awaitRemoved();
    // PLACED_TO_QUEUE is fired after queueing, so the queue thread may fire its events first
    assertEquals(3, events.size());
    // Three events that together cover every NotificationEvent value, so each state fired exactly
    // once; their order is not checked.
    assertEquals(Set.of(NotificationEvent.values()), Set.copyOf(events));
  }

  @Test
  void recurringNotificationReturnsWhileItsConditionHolds() throws Exception {
    AtomicInteger checks = new AtomicInteger();
    // The first two condition checks pass and the third fails, so the notification is rendered
    // twice and then removed. The 10 ms delay keeps the gap between showings short.
    start(Repeat.RECURRING, null).setDelayBeforeRecurringShow(10)
        .setCondition((source, n) -> checks.incrementAndGet() <= 2).send();

    awaitRemoved();
    assertEquals(2, rendered.size());
    assertEquals(NotificationEvent.REMOVED, events.get(events.size() - 1));
  }

  @Test
  void dontShowAgainLinkBlocksItsType() throws Exception {
    NotificationType type = NotificationType.REMOTING_NOT_CONFIGURED;
    // Handling the type's command returns true and blocks that type, which the
    // blocked-notification metrics then report under the type's name.
    assertTrue(CommonCommandHandler.handle(type.command));
    assertEquals(true, NotificationPermissions.getBlockedNotificationMetrics().get("ide.notifications.blocked.remoting-not-configured"));

    start(Repeat.ONCE, type).send();
    awaitRemoved();
    // A blocked type still goes through the queue to REMOVED but is never rendered.
    assertTrue(rendered.isEmpty());

    // opening the support dialog is left to the caller, but still counts as a click
    assertFalse(CommonCommandHandler.handle(Command.OPEN_SUPPORT_DIALOG));
    assertTrue(PreferencesWrapper.getInstance()
        .getBooleanPref("ide-support.onboarding-notification-clicked", false).getValue());
  }

  @Test
  void serverRendersPostedFormAndAnswersOneWithoutMessage() throws Exception {
    NotificationServer server = NotificationServer.getInstance("test");
    server.start();
    try {
      // The URL stays null until the server is ready, so it is polled for up to five seconds.
      for (int i = 0; i < 100 && server.getNotificationUrl() == null; i++) {
        Thread.sleep(50);
      }
      // A post without a message is still answered 200 but creates no notification, as the final
      // poll confirms. The level, title and message fields become the notification's level and its
      // HTML title and body.
      assertEquals(200, post(server.getNotificationUrl(), "level=WARN&title=Empty"));
      assertEquals(200, post(server.getNotificationUrl(), "message=Reload+failed&level=ERROR&type=reload&title=Agent+says"));

      Notification n = rendered.poll(5, TimeUnit.SECONDS);
      assertEquals(Level.ERROR, n.getLevel());
      assertEquals("Agent says", ((HtmlMessageProducer) n.getMessageProducer()).getTitle());
      assertEquals("Reload failed", ((HtmlMessageProducer) n.getMessageProducer()).getBody());
      assertEquals(null, rendered.poll(500, TimeUnit.MILLISECONDS));
    } finally {
      server.stop();
    }
  }

  private static int post(String url, String form) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.US_ASCII));
    }
    return connection.getResponseCode();
  }
}
