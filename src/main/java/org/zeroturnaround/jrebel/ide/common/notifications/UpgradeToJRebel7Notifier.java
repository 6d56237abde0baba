/*
 * Shows a delayed informational notification about the agent upgrade, at most twice and at least
 * seven days apart, only to users flagged as upgraders who have not clicked it. Persisted
 * preferences hold the upgrader flag, the clicked flag, the shown count and the last-shown time.
 * setValidUpgrader records the flag once; show queues the notification only if
 * shouldSuppressNotification allows it, and the same check is handed to the notification as its
 * condition. A listener updates the count and time each time it is shown, and
 * setNotificationClicked sets the flag that stops it for good. A configuration switch bypasses
 * every check.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class UpgradeToJRebel7Notifier {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(UpgradeToJRebel7Notifier.class);

  static final String JR7_UPGRADE_DOCUMENTAION_URL =
      "https://vendor.example/software/jrebel/jrebel7-agent-upgrade/";

  private static final String PREF_IDE_JR7_UPGRADE_IS_VALID_UPGRADER = "ide.jr7-upgrade.is-valid-upgrader";
  private static final String PREF_IDE_JR7_UPGRADE_NOTIFICATION_CLICKED = "ide.jr7-upgrade.notification-clicked";
  private static final String PREF_IDE_JR7_UPGRADE_NOTIFICATION_NR_TIMES_SHOWN = "ide.jr7-upgrade.notification-nr-times-shown";
  private static final String PREF_IDE_JR7_UPGRADE_NOTIFICATION_LAST_TIME_SHOWN = "ide.jr7-upgrade.notification-last-time-shown";
  private static final int IDE_JR7_UPGRADE_NOTIFICATION_MAX_TIMES_SHOWN = 2;
  private static final int IDE_JR7_UPGRADE_NOTIFICATION_DAYS_UNTIL_RESHOW = 7;

  /**
   * Both counters default to 0, so before the first showing the count check passes and now minus 0
   * is far above seven days.
   */
  private final IntegerPreference nrTimesUpgradeNotificationShownPref = PreferencesWrapper.getInstance().getIntegerPref(
      PREF_IDE_JR7_UPGRADE_NOTIFICATION_NR_TIMES_SHOWN,
      0);
  private final LongPreference lastTimeUpgradeNotificationShownPref = PreferencesWrapper.getInstance().getLongPref(
      PREF_IDE_JR7_UPGRADE_NOTIFICATION_LAST_TIME_SHOWN, 0L);

  /**
   * Read once when the class loads; when true, shouldSuppressNotification returns false before
   * reading any preference.
   */
  private static final boolean TEST_ALWAYS_SHOW_NOTIFICATION = RebelConf
  .getBooleanOrDefault("rebel.ide.test.always_show_jr7upgrade", false);

  UpgradeToJRebel7Notifier() {
  }

  public static void show() {
    var notifier = new UpgradeToJRebel7Notifier();
    notifier.showNotification();
  }

  /**
   * isPresent makes the first recorded value win; later calls never overwrite it, even with a
   * different argument.
   */
  public static void setValidUpgrader(boolean shouldSwitchToGriffinAgent) {
    var validUpgrader = PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_JR7_UPGRADE_IS_VALID_UPGRADER,
        false);
    // only set if not already set
    if (!validUpgrader.isPresent()) {
      validUpgrader.setValue(shouldSwitchToGriffinAgent);
    }
  }

  private void showNotification() {
    // Checking before building avoids queueing a notification that would be suppressed anyway.
    if (shouldSuppressNotification()) {
      return;
    }

    // Show notification after 20 seconds
    long showDelay = TimeUnit.SECONDS.toMillis(20);
    String title = "Welcome to JRebel 7!";
    String body = "We have upgraded to a new JRebel agent. " +
        HtmlUtils.link("openJR7UpgradeLink", "See how this affects you.") + "<br><br>" +
        HtmlUtils.link("closeNotification", "Later") + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
        HtmlUtils.link("dismissJR7UpgradeNotification", "Don't show this again");
    // The notification waits 20 seconds before first showing, stays up to 13 minutes and begins
    // fading after 3; setCondition passes the suppression check so the notifications system can
    // apply it again.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
        .setDelayBeforeFirstShow(showDelay)
        .setMessage(new HtmlMessageProducer(title, body))
        .addStateListener(new UserNotificationEventListener() {
          @Override
          public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
            // Only the SHOWN event updates the count and timestamp, so a notification that was
            // queued but never shown does not use up one of the two showings.
            if (NotificationEvent.SHOWN.equals(event)) {
              nrTimesUpgradeNotificationShownPref.increment();
              lastTimeUpgradeNotificationShownPref.setValue(System.currentTimeMillis());
            }
          }
        })
        .setTimeToShowInMilliseconds(TimeUnit.MINUTES.toMillis(13))
        .setTimeToStartFadeoff(TimeUnit.MINUTES.toMillis(3))
        .setCondition(((source, notification) -> !shouldSuppressNotification()))
        .send();
  }

  /**
   * Checks run in order: test switch, upgrader flag, clicked flag, shown count, then time since
   * last showing; the first that matches suppresses.
   */
  boolean shouldSuppressNotification() {
    if (TEST_ALWAYS_SHOW_NOTIFICATION) {
      return false;
    }
    var isJRebel7Upgrader = PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_JR7_UPGRADE_IS_VALID_UPGRADER, false);
    if (!isJRebel7Upgrader.getValue()) {
      log.trace("Cannot show upgrade notification as user didn't upgrade to jrebel7");
      return true;
    }
    var hasClickedUpgradeNotificationPref = PreferencesWrapper.getInstance().getBooleanPref(
        PREF_IDE_JR7_UPGRADE_NOTIFICATION_CLICKED, false);
    if (hasClickedUpgradeNotificationPref.getValue()) {
      log.trace("The upgrade notification has been clicked already, skipping...");
      return true;
    }
    // With the limit of 2, a third showing is blocked once the listener has counted two SHOWN
    // events.
    if (nrTimesUpgradeNotificationShownPref.getValue() >= IDE_JR7_UPGRADE_NOTIFICATION_MAX_TIMES_SHOWN) {
      log.trace("The upgrade notification has been shown twice already, skipping...");
      return true;
    }
    // Example: shown once 3 days ago, the count 1 is below 2 but 3 days is under 7, so it is
    // suppressed; after 8 days it returns false and may show again.
    if (System.currentTimeMillis() - lastTimeUpgradeNotificationShownPref.getValue() < TimeUnit.DAYS
        .toMillis(IDE_JR7_UPGRADE_NOTIFICATION_DAYS_UNTIL_RESHOW)) {
      log.trace("Showed the onboarding notification less than 2 weeks ago, skipping...");
      return true;
    }
    log.trace("Scheduling onboarding notification.");
    return false;
  }

  /**
   * Once true, every later shouldSuppressNotification call returns true unless the test switch is
   * on.
   */
  static void setNotificationClicked() {
    PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_JR7_UPGRADE_NOTIFICATION_CLICKED,
        false).setValue(true);
  }

}
