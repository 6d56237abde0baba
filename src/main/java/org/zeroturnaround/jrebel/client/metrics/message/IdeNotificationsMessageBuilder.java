/*
 * Builds a metrics message listing which IDE notifications are blocked, and limits how often it is
 * sent. trySend reads the last successful send time from a stored long preference. When at least
 * seven days have passed, it hands a new builder and two callbacks to the metrics instance. build
 * then produces a report that combines version, IDE and license fields with the
 * blocked-notification entries. The preference is written only from the success callback, so the
 * resend interval counts from the last delivered message.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;

/**
 * Reports which IDE notifications are blocked, at most once per resend interval.
 */
public class IdeNotificationsMessageBuilder implements MessageBuilder {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeNotificationsMessageBuilder.class);

  /**
   * Resend interval in days; trySend converts it to milliseconds, so 7 days becomes 604,800,000
   * ms.
   */
  private static final int IDE_NOTIFICATIONS_DAYS_UNTIL_RESEND = 7;

  /**
   * Preference key holding the epoch-millis time of the last successful send.
   */
  private static final String PREF_IDE_NOTIFICATIONS_LAST_SENT = "ide.notifications-event.last-send-time";

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata ideMetadata, JRebelMetadata jrebelMetadata) {

    return new ReportMessage(MessageType.IdeNotifications, info, ideMetadata, jrebelMetadata) {
      @Override
      protected ValueCollection loadValues() {
        final ValueCollection values = new ValueCollection();
        values.add("jrebel-version", jRebelMetadata.version);
        values.add("ide", userMetadata.ide);
        values.add("license-type", getLicenseType(info));
        values.add("license-source", getLicenseSource(info));

        // Each entry of the blocked-notification map becomes its own value, using the map key
        // unchanged as the value name.
        Map<String, Object> notificationProperties = NotificationPermissions.getBlockedNotificationMetrics();
        for(Map.Entry<String, Object> entry : notificationProperties.entrySet()) {
          values.add(entry.getKey(), entry.getValue());
        }
        return values;
      }
    };
  }

  public static boolean trySend() {
    // The default 0L means an install that has never sent compares against the epoch, so the
    // interval is exceeded on first use.
    final LongPreference lastSent = PreferencesWrapper.getInstance().getLongPref(PREF_IDE_NOTIFICATIONS_LAST_SENT, 0L);

    // Example: last sent at 1,000,000 ms and now 605,800,000 ms gives a difference of 604,800,000,
    // exactly seven days, and >= lets the send go ahead.
    if (System.currentTimeMillis() - lastSent.getValue() >= TimeUnit.DAYS.toMillis(IDE_NOTIFICATIONS_DAYS_UNTIL_RESEND)) {
      MessagingCallback successCallback = (message) -> {
        log.debug("successfully sent message");
        // The time is stored only on success, so a failed send keeps the old value and the next
        // trySend call tries again.
        lastSent.setValue(System.currentTimeMillis());
      };
      MessagingErrorCallback errorCallback = (message, e) -> {
        log.debug("Failed to send message", e);
      };
      IdeMetricsInstance.getInstance().sendMessage(new IdeNotificationsMessageBuilder(), 
        Collections.singletonList(successCallback), 
        Collections.singletonList(errorCallback));
      // True means a send was requested, not that it succeeded; the outcome is reported only
      // through the callbacks.
      return true;
    }
    // False when the last successful send was less than seven days ago.
    return false;
  }
}
