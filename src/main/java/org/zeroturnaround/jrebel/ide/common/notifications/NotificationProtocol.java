/*
 * Turns a URL-encoded notification string from a server into a single IDE popup. processInput
 * rejects blank input and passes the rest to showPopup. showPopup calls parseParams to split the
 * text into Properties with lowercase keys, then reads the title, level, message and type from
 * them. A missing or blank message is logged and dropped, and a type of "reload" is shown only
 * when the caller allows it. The popup goes once through UserNotifications, tagged with this
 * instance's serverId, and the nested Level enum maps the level text to a notification Level.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Properties;

import org.apache.commons.codec.net.URLCodec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.common.util.IdeStringUtils;

/**
 * Protocol for receiving and interpreting server messages.
 */
public class NotificationProtocol {
  public static final String KEY_NOTIFICATION_SERVER_ID = "notificationServerId";

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(NotificationProtocol.class);

  public final static int MAX_CHARS_IN_TEXT = 70;

  private final String serverId;

  /**
   * Initializes the notification protocol.
   * 
   * @param serverId to distinguish between multiple instances in JVM
   */
  public NotificationProtocol(String serverId) {
    this.serverId = serverId;
  }

  public static final String MESSAGE = "message";
  public static final String LEVEL = "level";
  public static final String CATEGORY = "type";
  public static final String TITLE = "title";

  /**
   * Maps the level text to a notification Level. getById matches only the exact uppercase strings
   * ERROR and WARN, so anything else becomes INFO, including the default "info" and a lowercase
   * "error".
   */
  private enum Level {
    INFO("INFO", org.zeroturnaround.jrebel.ide.common.notifications.Level.INFO),
    WARN("WARN", org.zeroturnaround.jrebel.ide.common.notifications.Level.WARNING),
    ERROR("ERROR", org.zeroturnaround.jrebel.ide.common.notifications.Level.ERROR);

    private String id;
    private org.zeroturnaround.jrebel.ide.common.notifications.Level level;

    private Level(String id, org.zeroturnaround.jrebel.ide.common.notifications.Level level) {
      this.id = id;
      this.level = level;
    }

    public String getId() {
      return id;
    }

    public org.zeroturnaround.jrebel.ide.common.notifications.Level getNotificationLevel() {
      return level;
    }

    public static Level getById(String id) {
      if (ERROR.getId().equals(id)) {
        return ERROR;
      }
      if (WARN.getId().equals(id)) {
        return WARN;
      }
      return INFO;
    }
  }

  /**
   * Processes an incoming notification form.
   * 
   * @param input notification parameters (URL-encoded, separated with {@code &})
   * @param isNotifyOnReloadFailure show notifications of category {@code reload}?
   */
  public void processInput(String input, boolean isNotifyOnReloadFailure) {
    if (input == null || input.trim().isEmpty()) {
      return;
    }
    try {
      showPopup(input, isNotifyOnReloadFailure);
    } catch (NullPointerException e) {
      log.error("Illegal notification received: \n[" + input + "]");
    }
  }

  private void showPopup(String input, boolean isNotifyOnReloadFailure) {
    Properties params = parseParams(input);

    if (params.isEmpty()) return;

    final String title = params.getProperty(TITLE, "JRebel");
    final String level = params.getProperty(LEVEL, "info");
    final String message = params.getProperty(MESSAGE);

    if (message == null || message.trim().isEmpty()) {
      log.error("Got empty notification from the core");
      return;
    }

    // Example: type=reload with isNotifyOnReloadFailure false gives false, so nothing is shown; an
    // absent type or any other type always passes.
    final boolean allowPopup = !"reload".equals(params.getProperty(CATEGORY)) || isNotifyOnReloadFailure;
    if (allowPopup) {
      UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.CORE, Level.getById(level).getNotificationLevel())
          .setMessage(new HtmlMessageProducer(IdeStringUtils.ellipsify(title, MAX_CHARS_IN_TEXT), message)).immediate()
          .addProperty(KEY_NOTIFICATION_SERVER_ID, serverId).send();
    }
  }

  private Properties parseParams(String input) {
    Properties properties = new Properties();
    if (input == null || input.trim().isEmpty()) return properties;

    String[] splitted = input.split("\\&");
    URLCodec codec = new URLCodec("UTF-8");

    for (String token : splitted) {
      try {
        // A token without "=" gives a one-element array, so split[1] throws, and the token is
        // logged and skipped; for "a=b=c" only "b" is kept.
        String[] split = token.split("=");

        // Names are trimmed and lowercased so they match the constant keys whatever their case; if
        // a name repeats, the last value wins.
        String propertyName = codec.decode(split[0]).trim().toLowerCase();
        String propertyValue = codec.decode(split[1]);

        properties.setProperty(propertyName, propertyValue);
      } catch (Exception e) {
        log.error(e);
      }
    }
    return properties;
  }
}
