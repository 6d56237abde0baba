/*
 * Decides when to show a warning that the license is about to expire, and shows it. init registers
 * reset as a listener for real license status changes. reset cancels any running timer and, for a
 * license with a valid type and an end date, schedules a daily task that calls show with the
 * watcher's latest status. show picks a strategy by license kind; each strategy checks whether the
 * end date is close enough and whether the stored last-shown marker allows another popup. The
 * shared preference key NOTIFICATION_LAST_TIME holds that marker across runs.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.Clock;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class LicenseExpiringNotifier {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseExpiringNotifier.class);

  /**
   * Time source for getNow and every hour and day calculation below; it is static and not final,
   * so the code can swap it.
   */
  static Clock CLOCK = new SystemClock();

  /**
   * Preference key whose value is either a millisecond timestamp of the last popup or
   * NOTIFICATION_DONE.
   */
  private static final String NOTIFICATION_LAST_TIME = "ide.notifications.licenseExpire.lastTime";
  private static final String NOTIFICATION_DONE = "DONE";
  /**
   * Validity of the status seen by the previous reset, used to detect a valid-to-valid transition.
   */
  private boolean isLastLicenseValid;
  /**
   * Handle of the scheduled daily check, or null when none is scheduled.
   */
  private ScheduledFuture<?> timer;

  public void init() {
    Watcher.getInstance().listenForRealLicenseStatus(
        this::reset
    );
  }

  void reset(LicensingStatus licenseStatus) {
    resetWrapped(wrap(licenseStatus));
  }

  void resetWrapped(WrappedLicensingStatus licenseStatus) {
    log.info("Reset - lastLicense {} | license = {}", isLastLicenseValid, licenseStatus);
    // Cancels the previous schedule first, so repeated status events never leave two daily tasks
    // running.
    stopTimer();

    // The marker is cleared only when the license was valid before and is still valid, so the
    // popup sequence starts over after such an update.
    if (isLastLicenseValid && licenseStatus.isValid()) {
      log.info("Resetting LicenseExpiringNotification preferences");
      PreferencesWrapper.getInstance().getPrefs().remove(NOTIFICATION_LAST_TIME);
    }

    if (licenseStatus.hasValidLicenseType() && licenseStatus.licenseHasExpirationDate()) {
      startTimer();
    }

    // Stored last, so the check above compares the previous status with the new one.
    isLastLicenseValid = licenseStatus.isValid();
  }

  @Nullable
  String show(LicensingStatus licenseStatus) {
    return showWrapped(wrapToStrategy(licenseStatus));
  }

  /**
   * Returns the string produced by sending the popup, or null when nothing is shown.
   */
  String showWrapped(Strategy strategy) {
    log.info("LicenseExpiringNotifier show {}", strategy.licenseStatus);
    if (strategy.canShow()) {
      return checkLicenseExpirationDateAndShowPopupIfNeeded(strategy);
    }
    return null;
  }

  @Nullable
  private String checkLicenseExpirationDateAndShowPopupIfNeeded(Strategy strategy) {

    WrappedLicensingStatus licenseStatus = strategy.licenseStatus;

    if (licenseStatus != null && licenseStatus.isValid()) {
      if (strategy.isWithinNotifyRange(licenseStatus) && strategy.shouldShowNotification(licenseStatus)) {
        return strategy.showLicenseAboutToExpirePopup(licenseStatus);
      }
    }
    return null;
  }

  static long getNow() {
    return CLOCK.currentTimeMillis();
  }

  private static class LicenseExpiringTask implements Runnable {

    private final LicenseExpiringNotifier notifier;

    LicenseExpiringTask(LicenseExpiringNotifier notifier) {
      this.notifier = notifier;
    }

    @Override
    public void run() {
      notifier.show(Watcher.getInstance().getLastLicensingStatus());
    }
  }

  private void startTimer() {
    log.trace("starting timer");

    // The first check runs one minute after scheduling, then runs again one day after each run
    // finishes.
    timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(
        new LicenseExpiringTask(this),
        TimeUnit.MINUTES.toMillis(1),
        TimeUnit.DAYS.toMillis(1),
        TimeUnit.MILLISECONDS
    );
  }

  private void stopTimer() {
    if (timer != null) {
      // Passing true interrupts the task if it is running; nulling the field makes a second stop a
      // no-op.
      timer.cancel(true);
      timer = null;
    }
  }

  private static Product getProduct() {
    return JRebelClientAdapter.getInstance().getClientSettings().getProduct();
  }

  private static WrappedLicensingStatus wrap(LicensingStatus orig) {
    return new WrappedLicensingStatus(orig);
  }

  /**
   * A server license gets the percentage-based strategy; any other license gets the fixed-day
   * strategy.
   */
  private static Strategy wrapToStrategy(LicensingStatus orig) {
    WrappedLicensingStatus wrapped = wrap(orig);

    if (orig.hasServerLicense()) {
      return new LicenseServerStrategy(wrapped);
    } else {
      return new StandardStrategy(wrapped);
    }
  }

  private static abstract class Strategy {

    final WrappedLicensingStatus licenseStatus;

    Strategy(WrappedLicensingStatus status) {
      this.licenseStatus = status;
    }

    /**
     * Both conditions match the ones reset uses to decide whether to start the timer.
     */
    boolean canShow() {
      return licenseStatus != null && 
          licenseStatus.hasValidLicenseType() && 
          licenseStatus.licenseHasExpirationDate();
    }

    abstract boolean isWithinNotifyRange(WrappedLicensingStatus licenseStatus);
    abstract boolean shouldShowNotification(WrappedLicensingStatus licenseStatus);
    @Nullable abstract String showLicenseAboutToExpirePopup(WrappedLicensingStatus licenseStatus);
  }

  private static class LicenseServerStrategy extends Strategy {
    
    LicenseServerStrategy(WrappedLicensingStatus status) {
      super(status);
    }

    boolean isWithinNotifyRange(WrappedLicensingStatus licenseStatus) {
      return true; // we're doing the same thing no matter when exactly
    }

    /**
     * Shows once the remaining hours drop to 4/20 of the license length, then again each time
     * another 1/20 has passed. For a 8760-hour license, fivePercent is 438, so the first popup
     * comes at 1752 hours left and repeats every 438 hours or more.
     */
    boolean shouldShowNotification(WrappedLicensingStatus licenseStatus) {
      log.trace("current time is " + new Date(CLOCK.currentTimeMillis()));
      int hoursTotal = getHoursTotal(licenseStatus);
      int hoursLeft = getHoursLeftBeforeExpiration(licenseStatus);

      // Integer division: a license under 20 hours long gives 0, so hoursLeft must be 0 or less,
      // and every later check passes at once.
      int fivePercent = hoursTotal / 20;

      log.trace("fivePercent=" + fivePercent);

      if (hoursLeft > fivePercent * 4) {
        return false;
      }

      Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
      String notificationLastTime = prefs.get(NOTIFICATION_LAST_TIME);

      if (notificationLastTime == null) {
        prefs.put(NOTIFICATION_LAST_TIME, String.valueOf(getNow()));

        log.info("Show LicenseExpiringNotification nr 1 ({})", getNow());
        return true;
      } else if (StringUtils.isNumeric(notificationLastTime)) {
        // getHoursFromNow is negative for a past timestamp, so negating it gives the hours elapsed
        // since the last popup.
        if (-getHoursFromNow(Long.valueOf(notificationLastTime)) >= fivePercent) {
          prefs.put(NOTIFICATION_LAST_TIME, String.valueOf(getNow()));
          log.info("Show LicenseExpiringNotification nr 1+N ({})", getNow());
          return true;
        }
      }

      log.info("Skipping LicenseExpiringNotification - shown already (last: {})", notificationLastTime);
      return false;
    }

    String showLicenseAboutToExpirePopup(WrappedLicensingStatus licenseStatus) {
      String title = "One of JRebel licenses is about to expire.";
      String message = "Contact your license admin or sales@vendor.example<br><br>" +
          HtmlUtils.link(NotificationType.LS_LICENSE_ABOUT_TO_EXPIRE.command, "Don't show this again");

      // Marked with the LS_LICENSE_ABOUT_TO_EXPIRE type, whose command is also the target of the
      // opt-out link in the message.
      return UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
        .immediate()
        .setType(NotificationType.LS_LICENSE_ABOUT_TO_EXPIRE)
        .setMessage(new HtmlMessageProducer(title, message))
        .send();
    }

    private int getHoursLeftBeforeExpiration(WrappedLicensingStatus licenseStatus) {
      Calendar validUntil = licenseStatus.getLicenseEndDate();
      log.trace("getHoursLeftBeforeExpiration " + validUntil.getTime());

      int hoursFromNow = getHoursFromNow(validUntil.getTimeInMillis());
      log.trace("hoursFromNow " + hoursFromNow);

      return hoursFromNow;
    }

    private int getHoursTotal(WrappedLicensingStatus licenseStatus) {
      Calendar validFrom = licenseStatus.getLicenseStartDate();
      log.trace("getHoursTotal " + validFrom.getTime());
      // Truncates to whole hours and assumes both dates are present.
      int totalHours = (int)TimeUnit.MILLISECONDS.toHours(licenseStatus.getLicenseEndDate().getTimeInMillis() - licenseStatus.getLicenseStartDate().getTimeInMillis());
      log.trace("totalHours " + totalHours);
      return totalHours;
    }

    private int getHoursFromNow(long timestamp) {
      // toHours truncates toward zero, so 90 minutes gives 1 and minus 90 minutes gives -1.
      return (int)TimeUnit.MILLISECONDS.toHours(timestamp - getNow());
    }
  }

  private static class StandardStrategy extends Strategy {

    StandardStrategy(WrappedLicensingStatus status) {
      super(status);
    }

    boolean isWithinNotifyRange(WrappedLicensingStatus licenseStatus) {
      int daysLeft = getDaysLeftBeforeExpiration(licenseStatus);
      boolean isEval = licenseStatus.isEvaluation();
      log.info("isWithinNotifyRange - days left {} - is Evaluation {}", daysLeft, isEval);
      // Commercial licenses qualify with 0 to 5 days left, trials with 0 to 3; an already past end
      // date gives a negative count and is rejected.
      return daysLeft >= 0 && daysLeft <= (isEval ? NOTIFY_DAYS_BEFORE_TRIAL_LICENSE_EXPIRES : NOTIFY_DAYS_BEFORE_COMMERCIAL_LICENSE_EXPIRES);
    }

    /**
     * Allows at most two popups: the first stores a timestamp, and a second comes at least one
     * full day later and writes NOTIFICATION_DONE. After that nothing shows until reset removes
     * the key. A value that is neither numeric nor DONE also blocks every popup.
     */
    boolean shouldShowNotification(WrappedLicensingStatus licenseStatus) {
      Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
      String notificationLastTime = prefs.get(NOTIFICATION_LAST_TIME);

      if (notificationLastTime == null) {
        prefs.put(NOTIFICATION_LAST_TIME, String.valueOf(getNow()));
        log.info("Show LicenseExpiringNotification nr 1 ({})", getNow());
        return true;
      } else if (NOTIFICATION_DONE.equals(notificationLastTime)) {
        log.info("Skipping LicenseExpiringNotification - shown twice ", notificationLastTime);
        return false;
      } else if (StringUtils.isNumeric(notificationLastTime)) {
        if (-getDaysFromNow(Long.valueOf(notificationLastTime)) >= DAYS_BETWEEN_NOTIFICATIONS) {
          prefs.put(NOTIFICATION_LAST_TIME, NOTIFICATION_DONE);
          log.info("Show LicenseExpiringNotification nr 2 ({})", getNow());
          return true;
        }
      }

      log.info("Skipping LicenseExpiringNotification - shown once (last: {})", notificationLastTime);
      return false;
    }

    String showLicenseAboutToExpirePopup(WrappedLicensingStatus licenseStatus) {
      int daysLeft = getDaysLeftBeforeExpiration(licenseStatus);
      boolean isEval = licenseStatus.isEvaluation();

      // With 0 days the title says "today", 1 gives "in 1 day", 3 gives "in 3 days"; 23 hours left
      // truncates to 0 and reads "today".
      String title = String.format("JRebel %s will expire %s",  
          isEval ? "trial" : "license",
              daysLeft == 0 ? "today" : ("in " + daysLeft + (daysLeft > 1 ? " days" : " day")));
      String message = "<a href=\"" + WebLink.getViewPurchaseOptionsLink(getProduct()) + "\">Renew</a>" + " or " +
          "<a href=\"" + "openLicenseActivationEnterLicense" + "\">enter license.</a>";

      return UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
          .setMessage(new HtmlMessageProducer(title, message))
          .send();
    }

    private int getDaysLeftBeforeExpiration(WrappedLicensingStatus licenseStatus) {
      Calendar validUntil = licenseStatus.getLicenseEndDate();
      log.trace("getDaysLeftBeforeExpiration " + validUntil.getTime());

      int daysFromNow = getDaysFromNow(validUntil.getTimeInMillis());
      log.trace("daysFromNow " + daysFromNow);

      return daysFromNow;
    }

    private int getDaysFromNow(long timestamp) {
      // Truncating toward zero means anything under 24 hours counts as 0 days.
      return (int)TimeUnit.MILLISECONDS.toDays(timestamp - getNow());
    }

    private static final int NOTIFY_DAYS_BEFORE_COMMERCIAL_LICENSE_EXPIRES = 5;
    private static final int NOTIFY_DAYS_BEFORE_TRIAL_LICENSE_EXPIRES = 3;

    private static final int DAYS_BETWEEN_NOTIFICATIONS = 1;
  }
}
