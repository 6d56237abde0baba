/*
 * Schedules a JRebel info popup that points the user to the Support Dialog, limited by values kept
 * in preferences. show builds a fresh instance, which skips scheduling when
 * shouldSuppressNotification returns true. Otherwise it sends the popup after a one-hour delay, or
 * five seconds when the rebel.ide.test.fast_support_notification system property is true. The same
 * check is passed in as the notification's condition, and a state listener raises the shown count
 * and stores the show time when the popup is shown. recordSupportDialogOpened sets the preference
 * that makes every later check suppress the popup.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Runs an onboarding notification that points JRebel users to the IDE plugin Support Dialog.
 *
 * <ul>
 *   <li>Show the onboarding notification if the Support Dialog was never opened.</li>
 *   <li>Show the notification if we have not yet shown it twice.</li>
 *   <li>Show the notification after a delay.</li>
 * </ul>
 *
 * @see UserNotifications
 */
public class SupportDialogOnboardingNotifier {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);

  public static final String PREF_IDE_SUPPORT_DIALOG_OPENED = "ide-support.dialog-opened";
  public static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED = "ide-support.onboarding-notification-clicked";
  static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN = "ide-support.onboarding-notification-nr-times-shown";
  static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN = "ide-support.onboarding-notification-last-time-shown";

  /**
   * Maximum number of times the onboarding notification is shown.
   */
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN = 2;
  /**
   * Minimum number of days between two showings of the onboarding notification.
   */
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW = 14;

  /**
   * Number of past showings, read and incremented through the preference store; it is 0 when never
   * written.
   */
  private final IntegerPreference nrTimesSupportDialogNotificationShownPref = PreferencesWrapper.getInstance()
      .getIntegerPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN, 0);
  /**
   * Epoch milliseconds of the last showing; the default of 0 lets the 14-day gap check pass on
   * first use.
   */
  private final LongPreference lastTimeSupportDialogNotificationShownPref = PreferencesWrapper.getInstance()
      .getLongPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN, 0L);

  SupportDialogOnboardingNotifier() {
  }

  public static void show() {
    new SupportDialogOnboardingNotifier().showSupportDialogOnboardingNotification();
  }

  private void showSupportDialogOnboardingNotification() {
    if (shouldSuppressNotification()) {
      return;
    }
    long showDelay = TimeUnit.HOURS.toMillis(1);
    if (Boolean.getBoolean("rebel.ide.test.fast_support_notification")) {
      showDelay = TimeUnit.SECONDS.toMillis(5);
    }
    final String title = "Need help with JRebel?";
    final String body = "Issues with JRebel? Get in touch using <b>Help > JRebel > Submit a Support Ticket</b>."
        + "<br><br>"
        + "<a href=\"openSupportDialog\">Open the dialog now</a>"
        + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
        + "<a href=\"dismissSupportDialogOnboarding\">Stop bothering me</a>";
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.JREBEL, org.zeroturnaround.jrebel.ide.common.notifications.Level.INFO)
        .setDelayBeforeFirstShow(showDelay)
        .setMessage(new HtmlMessageProducer(title, body))
        .addStateListener(new UserNotificationEventListener() {
          @Override
          public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
            // Only the SHOWN event updates the stored count and time, which is how later
            // suppression checks see this showing.
            if (NotificationEvent.SHOWN.equals(event)) {
              nrTimesSupportDialogNotificationShownPref.increment();
              lastTimeSupportDialogNotificationShownPref.setValue(System.currentTimeMillis());
            }
          }
        })
        .setCondition(new UserNotificationCondition() {
          @Override
          public boolean isNotificationValid(UserNotifications source, Notification notification) {
            // Runs the preference checks again when UserNotifications evaluates the condition, so
            // it sees changes made after scheduling, such as a recorded dialog opening.
            return !shouldSuppressNotification();
          }
        })
        .send();
  }

  /**
   * Returns true at the first rule that matches, checked in this order: popup already clicked,
   * shown at least twice, last shown under 14 days ago, Support Dialog already opened. Example:
   * shown once, 3 days ago, never clicked or opened: a count of 1 is below the limit of 2, but 3
   * days is under 14, so it returns true; at 15 days it returns false.
   */
  boolean shouldSuppressNotification() {
    BooleanPreference hasClickedSupportDialogNotificationPref = PreferencesWrapper.getInstance()
            .getBooleanPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED, false);
    BooleanPreference hasOpenedSupportDialogPref = PreferencesWrapper.getInstance()
        .getBooleanPref(PREF_IDE_SUPPORT_DIALOG_OPENED, false);
    if (hasClickedSupportDialogNotificationPref.getValue()) {
      log.trace("The onboarding notification has been clicked already, skipping...");
      return true;
    }
    if (nrTimesSupportDialogNotificationShownPref.getValue() >= IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN) {
      log.trace("The onboarding notification has been shown twice already, skipping...");
      return true;
    }
    // The elapsed time is compared in milliseconds, and 14 days is 1,209,600,000 ms.
    if (System.currentTimeMillis() - lastTimeSupportDialogNotificationShownPref.getValue() < TimeUnit.DAYS.toMillis(IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW)) {
      log.trace("Showed the onboarding notification less than 2 weeks ago, skipping...");
      return true;
    }
    if (hasOpenedSupportDialogPref.getValue()) {
      log.trace("The Support Dialog has been opened already, skipping...");
      return true;
    }
    log.trace("Scheduling onboarding notification.");
    return false;
  }

  public static void recordSupportDialogOpened() {
    log.trace("Support Dialog opened, must not show onboarding notification anymore...");
    PreferencesWrapper.getInstance()
        .getBooleanPref(PREF_IDE_SUPPORT_DIALOG_OPENED, false)
        .setValue(true);
  }
}
