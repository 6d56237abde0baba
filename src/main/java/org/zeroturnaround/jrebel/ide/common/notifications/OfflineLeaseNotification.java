/*
 * Warns the user, about a day before an offline license lease runs out, that it is expiring, with
 * a different message depending on whether the license server can be reached. init creates the
 * single instance, subscribes updateState to license changes and applies the last known status at
 * once. updateState cancels any running timer and, for offline leases longer than 25 hours, starts
 * a timer that runs LicenseCheckTask after 30 seconds and then every hour. The task and
 * updateState share the timer field through stopTimer, and the task cancels it after notifying or
 * once the lease is no longer offline.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class OfflineLeaseNotification {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(OfflineLeaseNotification.class);

  /**
   * The first check runs 30 seconds after scheduling, then every hour; the hourly period is what
   * gives the server two chances an hour apart in LicenseCheckTask.
   */
  private static final long INITIAL_DELAY = TimeUnit.SECONDS.toMillis(30);
  private static final long CHECK_PERIOD = TimeUnit.HOURS.toMillis(1);

  /**
   * Set only by the first init call; later calls see it non-null and do nothing, so the listener
   * is registered once.
   */
  private static OfflineLeaseNotification instance;

  public static void init() {
    if (instance == null) {
      instance = new OfflineLeaseNotification();
      Watcher.listenForLicenseChange (instance::updateState);
      instance.updateState(Watcher.getLastLicensingStatus());
    }
  }

  private Timer timer;

  void updateState(LicensingStatus status) {
    // Any earlier timer is cancelled first, so each license change leaves at most one timer, built
    // from the new status.
    stopTimer();
    Licensing.SDKLicenseInfo licenseInfo = status.license;
    if (licenseInfo != null && licenseInfo.isOfflineLease()) {
      // A 30-day lease gives 2,592,000,000 ms, above the 90,000,000 ms limit of 25 hours, so
      // checking is scheduled; a 24-hour lease gives 86,400,000 ms and is skipped.
      long offlineLeaseDuration = licenseInfo.getValidUntil().getTimeInMillis() - licenseInfo.getValidFrom().getTimeInMillis();
      if (offlineLeaseDuration > TimeUnit.HOURS.toMillis(25)) {
        log.debug("Have offline lease with duration {} ms - scheduling checking status", offlineLeaseDuration);
        // The second argument makes the timer thread a daemon, so it does not keep the JVM
        // running.
        timer = new Timer("rebel-offline-lease-notification", true);
        timer.scheduleAtFixedRate(new LicenseCheckTask(), INITIAL_DELAY, CHECK_PERIOD);
      } else {
        log.debug("Lease is too short - {} ms - will not schedule checking", offlineLeaseDuration);
      }
    } else {
      log.debug("Not an offline lease - will not schedule checking");
    }
  }

  class LicenseCheckTask extends TimerTask {

    /**
     * Starts false for each new task, so a timer created by updateState begins with no earlier
     * failed attempt recorded.
     */
    private boolean couldNotConnectLicenseServer = false;

    @Override
    public void run() {
      // Reads the latest license on every run rather than the status given to updateState, so a
      // lease that changed since scheduling is noticed here.
      Licensing.SDKLicenseInfo licenseInfo = Watcher.getLastLicensingInfo();
      if (licenseInfo != null && licenseInfo.isOfflineLease()) {
        // Negative once less than one day remains: if validUntil is 20 hours away, 20h - 24h = -4h
        // and the expiry branch runs; if 3 days away, the result is +2 days and the task waits.
        long timeUntilCanShowNotification = licenseInfo.getValidUntil().getTimeInMillis() - System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        if (timeUntilCanShowNotification < 0) {
          if (isLicenseServerAccessible()) {
            // LS is running, we can renew. Show online notification and clear timer.
            log.debug("LS is accessible - showing online variant");
            showNotificationAboutExpiration(true);
            stopTimer();
          } else if (couldNotConnectLicenseServer) {
            // LS was not accessible on the previous check either => show offline notification and clear timer
            log.debug("Wasn't able to connect to LS - showing offline variant");
            showNotificationAboutExpiration(false);
            stopTimer();
          } else {
            // LS is not accessible right now, but maybe it will be in the next hour
            // so, let's generate no notifications and try again in one hour
            log.debug("License Server was not accessible, waiting for another hour");
            couldNotConnectLicenseServer = true;
          }
        } else {
          log.debug("Need to wait {} ms longer until can show notification", timeUntilCanShowNotification);
        }
      } else {
        log.debug("Not on offline lease - cancelling timer");
        stopTimer();
      }
    }

    /**
     * Any exception from the availability check counts as unreachable; its message is only logged.
     */
    private boolean isLicenseServerAccessible () {
      try {
        JRebelLicensing.getInstance().checkLicenseServerAvailability();
        return true;
      } catch (Exception ex) {
        log.debug ("LS is offline: {}", ex.getMessage());
        return false;
      }
    }

  }

  private void showNotificationAboutExpiration(boolean licenseServerOnline) {
    // Repeat.ONCE with immediate() shows the warning right away; the notification type chosen
    // below also supplies the "don't show again" command used in the body.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
        .setType(getNotificationType(licenseServerOnline))
        .setMessage(new HtmlMessageProducer("JRebel offline seat expiring",
            getNotificationBody(licenseServerOnline)))
        .immediate()
        .send();
  }

  private NotificationType getNotificationType(boolean licenseServerOnline) {
    return licenseServerOnline ? NotificationType.OFFLINE_LEASE_LS_ONLINE : NotificationType.OFFLINE_LEASE_LS_OFFLINE;
  }

  private String getNotificationBody(boolean licenseServerOnline) {
    // The online variant offers Renew, Not now and "don't show again"; the offline one only Ok and
    // "don't show again", since renewing needs the server.
    String command = getNotificationType(licenseServerOnline).command;
    if (licenseServerOnline) {
      return String.format("%s<br/><br/>%s%s%s%s%s",
          "JRebel offline seat is about to expire. Do you want to renew it?",
          HtmlUtils.link("#prolongOfflineSeat", "Renew"),
          HtmlUtils.whiteSpace(4),
          HtmlUtils.link("closeNotification", "Not now"),
          HtmlUtils.whiteSpace(4),
          HtmlUtils.link(command, "Don't show this again"));
    } else {
      return String.format("%s<br/><br/>%s%s%s",
          "JRebel offline seat is about to expire.",
          HtmlUtils.link("closeNotification", "Ok"),
          HtmlUtils.whiteSpace(4),
          HtmlUtils.link(command, "Don't show this again"));
    }
  }

  /**
   * Called from updateState and from the timer thread inside a running task; clearing the field
   * lets the next updateState start a fresh timer.
   */
  private void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

}
