/*
 * Turns licensing events into user notifications for the IDE. A single instance is installed once
 * through init, which registers it with the seat reserver, with Watcher (ahead of any extra
 * listeners passed in) and for activation-finished callbacks. licenseStatusChanged maps each
 * settled status to at most one message: invalid-license states become recurring notifications
 * tied to a condition that is switched off when a newer one is scheduled, while other problems and
 * activation results become one-time notifications. Every notification passes through schedule,
 * which either sends it or, while suspended, holds it for resumeNewNotifications.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicenseServerSeatReserver;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Listens to Licensing changes and notifies user of licensing events.
 */
public class LicenseNotifier implements Watcher.Listener, LicenseServerSeatReserver.InitialSeatReservationListener,
    JRebelLicensing.ActivationFinishedListener {

  /**
   * Holds the single installed notifier; it stays null until init and is null again after dispose.
   */
  private static final AtomicReference<LicenseNotifier> instance = new AtomicReference<LicenseNotifier>();

  /**
   * Last status passed to licenseStatusChanged, loading ones included; onActivationFinished uses
   * it as the baseline for LicenseChangeTracker.
   */
  private LicensingStatus previousLicenseStatus;

  /**
   * Condition attached to the current recurring invalid-license notification.
   * dismissPreviousNotification replaces it and switches the old one off, so the older
   * notification's condition then reports false.
   */
  private InvalidLicenseNotificationCondition invalidLicenseNotificationCondition;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseNotifier.class);

  private final IDEContextType iDEContextType;
  private final UserNotifications userNotifications;

  /**
   * While set, new notifications are held back instead of being sent; only the last one is kept
   * and sent on {@link #resumeNewNotifications()}.
   */
  private static volatile boolean shouldSuspendNewNotifications = false;

  /**
   * @see #shouldSuspendNewNotifications
   */
  private static Notification.Builder suspendedNotificationBuilder;

  /**
   * Private: instances are created only through the init overloads.
   */
  private LicenseNotifier(IDEContextType iDEContextType, UserNotifications userNotifications) {
    this.iDEContextType = iDEContextType;
    this.userNotifications = userNotifications;
  }

  public static void init(@NotNull IDEContextType iDEContextType, @NotNull LicensingGetter licensingGetter,
                          @NotNull List<Watcher.Listener> listeners) {
    init(iDEContextType, licensingGetter, UserNotifications.getInstance(), listeners);
  }

  public static void init(@NotNull IDEContextType iDEContextType, @NotNull LicensingGetter licensingGetter) {
    // Passes a new empty list, so the notifier itself is the only Watcher listener registered.
    init(iDEContextType, licensingGetter, UserNotifications.getInstance(), new ArrayList<Watcher.Listener>());
  }

  private static void init(@NotNull LicenseNotifier licenseNotifierInstance, @NotNull LicensingGetter licensingGetter,
                           @NotNull List<Watcher.Listener> listeners) {
    // Only the first init takes effect. A cheap get check comes first, then compareAndSet settles
    // any race. A losing instance is dropped and none of the registrations below happen for it.
    if (instance.get() == null && instance.compareAndSet(null, licenseNotifierInstance)) {
      LicenseServerSeatReserver.addInitialSeatReservationListener(licenseNotifierInstance);

      // A new list is built so the caller's list is left unchanged, with the notifier placed ahead
      // of the caller-supplied listeners.
      List<Watcher.Listener> licenseChangeListeners = new ArrayList<>();
      licenseChangeListeners.add(licenseNotifierInstance);
      licenseChangeListeners.addAll(listeners);
      Watcher.init(licensingGetter, licenseChangeListeners);

      JRebelLicensing.addActivationFinishedListener(licenseNotifierInstance);
    }
  }

  /**
   * Package-private overload that lets the UserNotifications target be chosen; the public
   * overloads pass UserNotifications.getInstance().
   */
  static void init(@NotNull IDEContextType iDEContextType, @NotNull LicensingGetter licensingGetter, @NotNull UserNotifications userNotifications, @NotNull List<Watcher.Listener> listeners) {
    init(new LicenseNotifier(iDEContextType, userNotifications), licensingGetter, listeners);
  }

  public void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("LicenseNotifier.licenseStatusChanged");
    log.trace("preferred license: " + JRebelConfiguration.getDefault().preferredLicense().getValue());
    LicenseUtils.traceLog(newStatus);

    // Recorded before the loading check, so a loading status also becomes the baseline that
    // onActivationFinished compares against.
    previousLicenseStatus = newStatus;

    // ignore the message while we're still loading
    if (newStatus.isLoading()) {
      log.trace("Ignoring status change");
      return;
    }

    // The branches are tested in order and the first match wins, so an expired trial is reported
    // as trial-ended even if it also has an activation status. A status that matches none of them
    // schedules nothing and leaves any earlier invalid-license notification in place.
    if (LicenseUtils.isExpiredTrial(newStatus)) {
      scheduleInvalidLicenseNotification(Level.WARNING, "JRebel Trial has ended", "Oh man, your redeploys have returned. <br> "
          + "<a href=\"" + WebLink.getJrebelExtendTrialLink(newStatus) + "\">" + "Contact us" + "</a>"
          + " or <a href=\"" + Command.OPEN_LICENSE_ACTIVATION_ENTER_LICENSE + "\">enter a license.</a>");
    } else if (LicenseUtils.isExpiredNonTrial(newStatus)) {
      scheduleInvalidLicenseNotification(Level.WARNING, "JRebel license has expired",
          "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE + "\">Renew</a>"
              + " or <a href=\"" + Command.OPEN_LICENSE_ACTIVATION_ENTER_LICENSE + "\">enter license.</a>");
    } else if (newStatus.hasActivationStatus()) {
      // there is some activation status. Normal message or an error message.
      ActivationStatus as = newStatus.getActivationStatus();
      String message = as.getMessage();
      if (as.isTimeout()) {
        message += " <br><a href=\"" + Command.OPEN_LICENSE_ACTIVATION_ENTER_LICENSE + "\">Open activation dialog.</a>";
      }
      // Timeouts and failed confirmation emails are shown at ERROR level and any other activation
      // message at INFO; a timeout also gets the activation-dialog link appended above.
      scheduleInvalidLicenseNotification((as.isTimeout() || as.isConfirmationEmailFailed() ? Level.ERROR : Level.INFO), "JRebel", message);
    } else if (LicenseUtils.isLicenseServerConnectionFailure(newStatus)) {
      // This is a single notification and does not call dismissPreviousNotification, so a pending
      // invalid-license notification is not switched off by it.
      createSingleNotification(Level.ERROR, "Can't connect to JRebel License Server",
          "Tip: You can <a href=\"" + WebLink.getOfflineLicenseServerLink(iDEContextType) + "\">acquire an offline license.</a>");
    } else if (showErrorToUser(newStatus)) {
      // Reached only when showErrorToUser finds an error together with a preferred license value
      // of exactly 1; the raw error text becomes the message.
      createSingleNotification(Level.ERROR, "JRebel License Server license failure", newStatus.error);
    } else if (LicenseUtils.isMissing(newStatus)) {
      // Eclipse gets an extra video link; every other IDE type gets only the trial activation
      // link.
      String message = IDEContextType.ECLIPSE.equals(iDEContextType) ?
          "<a href=\"" + WebLink.JREBEL_DEMO_VIDEO_ECLIPSE + "\">Watch a JRebel video</a> or <a href=\"" + Command.OPEN_LICENSE_ACTIVATION + "\">Activate your Trial.</a>" :
          "<a href=\"" + Command.OPEN_LICENSE_ACTIVATION + "\">Activate your JRebel Trial.</a>";
      scheduleInvalidLicenseNotification(Level.INFO, "Get started with JRebel", message);
    }
  }


  public void onActivationFinished(LicensingStatus licensingStatus) {
    // A null previous status is only logged; the tracker is still built with it.
    if (previousLicenseStatus == null) {
      log.info("Activation finished before previous state has been determined");
    }
    final LicenseChangeTracker licenseTracker = new LicenseChangeTracker(previousLicenseStatus);
    licenseTracker.compareToInitialLicenseStatus(licensingStatus);

    // The standalone context gets no follow-up message, although the tracker comparison above has
    // already run.
    if (IDEContextType.STANDALONE.equals(iDEContextType)) {
      return;
    }

    // Startup Settings for IDEs: Send Verify Startup Settings Notification after activating an Eclipse/NetBeans/IDEA Trial or Purchase.
    // If it's a prolongation or a renewal, show a simple "Thank you for being our customer" message.
    if ((IDEContextType.NETBEANS.equals(iDEContextType) || IDEContextType.IDEA.equals(iDEContextType) || IDEContextType.ECLIPSE.equals(iDEContextType))
        && licensingStatus.isValid()) {
      // For NetBeans, IDEA and Eclipse, a valid result always takes this branch. The trial and
      // renewal messages below are therefore reached only for other IDE types or when the new
      // status is not valid.
      sendVerifyStartupSettingsNotification();
    } else if (licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
      getInstance().scheduleSuccessfulActivationNotification("Next: <a href=\"" + WebLink.getWhatNextLink(iDEContextType) + "\">Run application server with JRebel agent.</a>");
    } else if (licenseTracker.isLicenseRenewed()) {
      getInstance().scheduleSuccessfulActivationNotification("Thanks for being our customer. You rock!");
    }

  }

  /**
   * Send "Verify Startup Settings" notification unless:
   * the user has seen it already simultaneously with activation,
   * or has some remote sync and/or local redeploy counts in the history.
   */
  public static void sendVerifyStartupSettingsNotification() {
    final String message = "Next: Verify your <a href=\"" + Command.OPEN_STARTUP_SETTINGS_PAGE + "\">JRebel startup settings.</a>";
    // The condition re-reads the visited flag, the last Watcher status, the remote sync count and
    // the redeploy statistics each time it is evaluated.
    UserNotificationCondition condition = new UserNotificationCondition() {
      public boolean isNotificationValid(UserNotifications source, Notification notification) {
        if (PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
          return false;
        }
        LicensingStatus lastLicensingStatus = Watcher.getLastLicensingStatus();
        // With a valid license, any remote sync or any recorded redeploy marks the settings as
        // visited and suppresses the notification, so it is not offered again. For example, a sync
        // count of 0 and a redeploy count of 0 return true (show it); a sync count of 0 and 5
        // redeploys save the flag and return false.
        if (lastLicensingStatus != null && lastLicensingStatus.isValid()) {
          try {
            PreferencesWrapper preferences = PreferencesWrapper.getInstance();
            IntegerPreference remoteSyncCount = preferences.getIntegerPref("ide.remote.sync-count-total", 0);
            if (remoteSyncCount.getValue() > 0) {
              PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
              return false;
            }
            MetricsStatisticsImpl statistics = new MetricsStatisticsImpl(JRebelCommon.getUserHomeDir(), false);
            if (statistics.getTotalRedeployCount() <= 0) {
              return true;
            }
            PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
          } catch (Exception e) {
            log.error("Failed to look up existing stats", e);
            // If the history cannot be read, the condition leans toward showing the notification.
            return true;
          }
        } else {
          // Nothing is saved when the license is not valid, so a later evaluation can still show
          // the notification.
          log.warn("Can't show VerifyStartupSettings as license is not valid");
        }
        return false;
      }
    };
    // getInstance() returns null before init and after dispose.
    getInstance().scheduleSuccessfulActivationNotification(message, condition);
  }

  private void scheduleSuccessfulActivationNotification(String message) {
    scheduleSuccessfulActivationNotification(message, null);
  }

  private void scheduleSuccessfulActivationNotification(String message, UserNotificationCondition condition) {
    createSingleNotification(Level.INFO, "JRebel activated", message, condition);
  }

  private boolean showErrorToUser(LicensingStatus newStatus) {
    Integer preferredLicense = JRebelConfiguration.getDefault().preferredLicense().getValue();
    // Calling equals on the boxed value avoids unboxing a null preference; only the exact value 1
    // counts.
    boolean isLSLicense = preferredLicense != null && preferredLicense.equals(1);
    return newStatus.hasError() && isLSLicense;
  }

  public void onInitialSeatReservationFinished(boolean seatWasAcquired, boolean noMoreSeats) {
    // A notification appears only when no seat was acquired and none are left. The recurring
    // invalid-license condition is switched off first.
    if (!seatWasAcquired && noMoreSeats) {
      dismissPreviousNotification();
      createSingleNotification(Level.ERROR, "JRebel", "No seats available.<br>Contact your License Server administrator.");
    }
  }

  /**
   * Use to stop spawning new notifications while e.g. a dialog is open and notifications would make it hard for
   * the user to get the notification back.
   */
  public static void suspendNewNotifications() {
    log.info("suspendNewNotifications");
    shouldSuspendNewNotifications = true;
  }

  /**
   * Synchronized on the class, so taking the held builder, clearing it and lifting suspension
   * happen as one step.
   */
  private static synchronized Notification.Builder stopAndPopSuspendedNotification() {
    Notification.Builder suspendedBuilder = suspendedNotificationBuilder;
    suspendedNotificationBuilder = null;
    shouldSuspendNewNotifications = false;
    return suspendedBuilder;
  }

  /**
   * After calling {@link #suspendNewNotifications()}, this must be called to resume new notifications.
   */
  public static void resumeNewNotifications() {
    log.info("resumeNewNotifications");

    // The suspension flag is already cleared when this send runs, so the held notification goes
    // out directly instead of being held again.
    Notification.Builder suspendedBuilder = stopAndPopSuspendedNotification();
    if (suspendedBuilder != null) {
      suspendedBuilder.send();
    }
  }

  private static class InvalidLicenseNotificationCondition implements UserNotificationCondition {
    private static final long serialVersionUID = 3803160389862771513L;

    /**
     * Volatile so that switching it off becomes visible to whichever thread evaluates the
     * condition.
     */
    volatile boolean keepNotification = true;

    public boolean isNotificationValid(UserNotifications source, Notification notification) {
      // The condition also turns false once the current license becomes valid, so an
      // invalid-license reminder stops by itself after activation.
      return keepNotification && !JRebelLicensing.getInstance().getLicensingStatus().isValid();
    }
  }

  /**
   * On first use this only creates a condition. After that it switches the old one off and
   * installs a new one, so the caller always attaches a fresh, active condition.
   */
  private void dismissPreviousNotification() {
    if (invalidLicenseNotificationCondition == null) {
      invalidLicenseNotificationCondition = new InvalidLicenseNotificationCondition();
    } else {
      final InvalidLicenseNotificationCondition nextCondition = new InvalidLicenseNotificationCondition();
      // dismiss prev notification.
      invalidLicenseNotificationCondition.keepNotification = false;
      invalidLicenseNotificationCondition = nextCondition;
    }
  }

  private synchronized void scheduleInvalidLicenseNotification(Level level, String title, String message) {
    log.trace("scheduleInvalidLicenseNotification: " + title + " | " + message);

    dismissPreviousNotification();

    // Recurring: shown immediately and kept for 13 minutes with a fade-off start of 3 minutes. It
    // is shown again after a 3-hour delay for as long as its condition holds.
    Notification.Builder notificationBuilder = userNotifications.startNotification(Repeat.RECURRING, Area.LICENSING, level)
        .setMessage(new HtmlMessageProducer(title, message))
        .immediate()
        .setDelayBeforeRecurringShow(TimeAmount.hours(3).toMilliseconds())
        .setTimeToShowInMilliseconds(TimeAmount.minutes(13).toMilliseconds())
        .setTimeToStartFadeoff(TimeAmount.minutes(3).toMilliseconds())
        .setCondition(invalidLicenseNotificationCondition);
    schedule(notificationBuilder);
  }

  private synchronized void createSingleNotification(Level level, String title, String message) {
    createSingleNotification(level, title, message, null);
  }

  private synchronized void createSingleNotification(Level level, String title, String message, UserNotificationCondition condition) {
    log.trace("createSingleNotification: " + title + " | " + message);

    // A ONCE notification gets a condition only when one is passed in.
    Notification.Builder notificationBuilder = userNotifications.startNotification(Repeat.ONCE, Area.LICENSING, level)
        .setMessage(new HtmlMessageProducer(title, message))
        .immediate();
    if (condition != null) {
      notificationBuilder.setCondition(condition);
    }
    schedule(notificationBuilder);
  }

  private synchronized void schedule(Notification.Builder notificationBuilder) {
    log.trace("schedule notificationBuilder. shouldSuspendNewNotifications=" + shouldSuspendNewNotifications);
    // While suspended, the builder replaces any one already held, so of several notifications
    // scheduled during suspension only the last is sent on resume.
    if (shouldSuspendNewNotifications) {
      suspendedNotificationBuilder = notificationBuilder;
    } else {
      notificationBuilder.send();
    }
  }

  protected static LicenseNotifier getInstance() {
    return instance.get();
  }

  /**
   * Removes the activation-finished registration, clears the instance so a later init can install
   * a new notifier, and drops any held notification without sending it.
   */
  public static synchronized void dispose() {
    JRebelLicensing.removeActivationFinishedListener(instance.get());
    instance.getAndSet(null);
    suspendedNotificationBuilder = null;
    shouldSuspendNewNotifications = false;
  }
}
