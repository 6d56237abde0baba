package org.zeroturnaround.jrebel.client.licensing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * The main class for background scanner checking the licensing status
 * <ul>
 * <li>Created on class initialization, which can be triggered by calling {@link #init()}</li>
 * <li>Can be used to access the status of the licensing using {@link #getLastLicensingInfo()}</li>
 * <li>Supports listeners with {@link #listenForLicenseChange(Watcher.Listener)}
 *  and {@link #removeLicenseChangeListener(Watcher.Listener)}</li>
 * </ul>
 */
public class Watcher {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Watcher.class);
  /**
   * The instance is created during class initialization, and its constructor starts the refresh
   * thread and logs. That is why log must be declared above this line. Once dispose() has run,
   * this holds null.
   */
  private static final AtomicReference<Watcher> instance = new AtomicReference<>(new Watcher());

  /**
   * Listener on changes of {@link LicensingStatus}.
   */
  public interface Listener {
    void licenseStatusChanged(LicensingStatus licensingStatus);
  }

  private final JRebelLicensing licensing;
  private volatile long delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
  private final long delayApiAvailabilityCheck = TimeUnit.MINUTES.toMillis(1);
  private volatile long pollStartTime = 0;
  private final Thread refreshThread;
  private final Object licenseRefreshLock = new Object();
  /**
   * Licensing status from the last check */
  private volatile LicensingStatus lastLicensingStatus;

  private final CopyOnWriteArrayList<Listener> licenseStatusChangeListeners = new CopyOnWriteArrayList<>();
  private final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean(false);

  private final AtomicReference<ScheduledFuture<?>> licenseAvailCheckTimer = new AtomicReference<>(null);

  /**
   * Sets the initial loading status before the refresh thread starts, so getLastLicensingStatus()
   * has a value from the start.
   */
  private Watcher() {
    this.licensing = new JRebelLicensingCLI();
    log.info("Watcher starting, isProbablyLicenseServer: {}, self: {}", isProbablyLicenseServer(), this);
    this.lastLicensingStatus = LicensingStatus.createInitialLoadingStatus();

    this.refreshThread = createRefreshThread();
    this.refreshThread.start();
  }

  private static Thread createRefreshThread() {
    final Thread refreshThread = new Thread(new Runnable() {
      @Override
      public void run() {

        // The loop ends only when the thread is interrupted or the singleton has been disposed.
        while (true) {
          if (Thread.currentThread().isInterrupted()) {
            return;
          }

          // Check if singleton was not disposed and exit if disposed
          final Watcher watcher = Watcher.instance.get();
          if (watcher == null) {
            log.info("Watcher disposed, stopping refreshThread");
            break;
          }

          // wait() releases this lock while sleeping, so wakeupInstance() can notify it. A notify
          // ends the wait early, and the loop refreshes right away.
          synchronized (watcher.licenseRefreshLock) {

            // Refresh license
            try {
              watcher.refreshLicenseStatus();
            } catch (Exception e) {
              log.error(e);
            }

            // Wait for specified time or till interruption.
            try {
              // on initial run the delay is 1 hour.
              log.trace("waiting for {} sec", watcher.delayRefreshIntervalSeconds);
              // The interval is read again on each pass, so a change made by updateRefreshInterval
              // applies to the very next wait.
              watcher.licenseRefreshLock.wait(TimeUnit.SECONDS.toMillis(watcher.delayRefreshIntervalSeconds));
            } catch (InterruptedException ie) {
              log.info("Watcher shutting down");
              // Restores the interrupt flag so the check at the top of the loop returns.
              Thread.currentThread().interrupt();
            }
          }

        }
      }
    }, "rebel-lwatch");
    // A daemon thread so the watcher never keeps the JVM alive.
    refreshThread.setDaemon(true);
    return refreshThread;
  }

  // Calling this triggers class initialization, which creates the singleton instance
  public static void init() {
  }

  /**
   * Starts the watcher and registers the listeners. The watcher asks its own licensing client, so
   * the getter is not needed.
   */
  public static void init(LicensingGetter licensingGetter, List<Listener> listeners) {
    for (Listener listener : listeners) {
      listenForLicenseChange(listener);
    }
  }

  public static Watcher getInstance() {
    return instance.get();
  }

  /** The listener hears of each status change that is not the loading status. */
  public void listenForRealLicenseStatus(final Listener listener) {
    listenForLicenseChange(new Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus licensingStatus) {
        if (!licensingStatus.isLoading()) {
          listener.licenseStatusChanged(licensingStatus);
        }
      }
    });
  }

  static JRebelLicensing getLicensing() {
    return instance.get().licensing;
  }

  private boolean isProbablyLicenseServer() {
    // Used only for the startup log line.
    final int prefLicense = JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
    return 1 == prefLicense || 2 == prefLicense;
  }

  public static void listenForLicenseChange(Listener listener) {
    log.debug("listenForLicenseChange {}", listener);
    // addIfAbsent stops duplicate registration. The copy-on-write list lets listeners be added or
    // removed while it is being iterated.
    instance.get().licenseStatusChangeListeners.addIfAbsent(listener);
  }

  public static void removeLicenseChangeListener(Listener listener) {
    log.debug("removeLicenseChangeListener {}", listener);
    instance.get().licenseStatusChangeListeners.remove(listener);
  }

  private void refreshLicenseStatus() {
    log.trace("refreshLicenseStatus");
    licensing.getLicensingStatus();
  }

  public static void gotSomeLicensingStatus(@Nullable LicensingStatus datas) {
    log.trace("gotSomeLicensingStatus() {}", datas);

    if (datas == null) {
      return;
    }

    instance.get().updateLicensingState(datas);
  }

  /**
   * Synchronized on this, which is a separate lock from licenseRefreshLock. An invalid status runs
   * the trial API check, which may schedule a retry timer.
   */
  private synchronized void updateLicensingState(@NotNull LicensingStatus datas) {
    if (!datas.isValid()) {
      isTrialRegistrationAPIAvailable();
    }
    // An equal status neither notifies listeners nor recomputes the refresh interval.
    if (!datas.equals(lastLicensingStatus)) {
      log.debug("detected change in license. notifying listeners");
      log.debug("previous: {}", lastLicensingStatus);
      log.debug("new: {}", datas);
      licenseStatusChanged(datas);
    }
    // Pending-activation polling every 10 s lasts until a status arrives more than 25 minutes
    // after the last pending change. There is no wakeup here, so the hourly interval starts after
    // the current 10 s wait ends.
    if (pollStartTime != 0) {
      final long age = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - pollStartTime);
      log.trace("poller age is {} minutes", age);
      if (age > 25) {
        pollStartTime = 0;
        delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
        log.trace("poller stopped");
      }
    }
  }

  private void licenseStatusChanged(LicensingStatus newStatus) {
    log.trace("licenseStatusChanged() " + newStatus);
    // Set before listeners run, so a listener reading getLastLicensingStatus() sees the new
    // status.
    this.lastLicensingStatus = newStatus;
    updateRefreshInterval(newStatus);
    for (Listener listener : licenseStatusChangeListeners) {
      // A failing listener is logged and does not stop the rest.
      try {
        listener.licenseStatusChanged(newStatus);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }


  private void updateRefreshInterval(LicensingStatus status) {
    final long oldDelay = delayRefreshIntervalSeconds;

    // Intervals are 10 s for a pending activation, 60 s for a floating online license, and 3600 s
    // otherwise.
    if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
      delayRefreshIntervalSeconds = 10;
      pollStartTime = System.currentTimeMillis();
    } else if (isLsFloatingOnlineLicense(status.license)) {
      delayRefreshIntervalSeconds = TimeUnit.MINUTES.toSeconds(1);
      pollStartTime = 0;
    } else {
      delayRefreshIntervalSeconds = TimeUnit.HOURS.toSeconds(1);
      pollStartTime = 0;
    }

    log.trace("updateRefreshInterval to {} seconds", delayRefreshIntervalSeconds);

    // reset the delay
    if (oldDelay != delayRefreshIntervalSeconds) {
      wakeupInstance();
    }
  }

  private boolean isLsFloatingOnlineLicense(Licensing.SDKLicenseInfo license) {
    return license != null && 0 == license.getLsTokenType() && !license.isOfflineLease();
  }

  /**
   * License status from last check
   */
  @NotNull
  public static LicensingStatus getLastLicensingStatus() {
    return instance.get().lastLicensingStatus;
  }

  /**
   * Return last known license info
   */
  @Nullable
  public static Licensing.SDKLicenseInfo getLastLicensingInfo() {
    return getLastLicensingStatus().license;

  }

  private void wakeupInstance() {
    synchronized (licenseRefreshLock) {
      licenseRefreshLock.notifyAll();
    }
  }

  /**
   * Check if license status is valid for using JRebel
   */
  public static boolean hasValidLicense() {
    return getLastLicensingStatus().isValid();
  }

  /**
   * Returns true when no license is found and the API is available. With a license, it stops the
   * timer and returns the availability. Otherwise it returns false and keeps at most one check
   * running every 60 s, with the first after 60 s.
   */
  private synchronized boolean checkTrialRegistrationAPIAvailable() {
    log.trace("Watcher is checking trialRegistrationAPIAvailable status");
    trialRegistrationAPIAvailable.set(licensing.isTrialRegistrationAvailable());
    final LicensingStatus status = getLastLicensingStatus();
    final boolean licenseFound = status.hasLicense();
    if (!licenseFound) {
      if (!trialRegistrationAPIAvailable.get()) {
        if (licenseAvailCheckTimer.get() == null) {
          log.trace("Create timer to check Registration API availability, delay is {}ms", delayApiAvailabilityCheck);
          final ScheduledFuture<?> timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(
            () -> checkTrialRegistrationAPIInTimer(),
            delayApiAvailabilityCheck,
            delayApiAvailabilityCheck,
            TimeUnit.MILLISECONDS);
          // Only one timer can be stored. The loser of a race cancels its own.
          if (!licenseAvailCheckTimer.compareAndSet(null, timer)) {
            // Someone created a timer in the meantime, so purge the one just created.
            log.trace("Purge created timer because some process already has created one, time delay " + delayApiAvailabilityCheck + "ms");
            timer.cancel(true);
          }
        }
      } else {
        return true;
      }
    } else {
      log.trace("Don't create timer task because license found");
      stopConnectionCheckTimer();
      return trialRegistrationAPIAvailable.get();
    }
    return false;
  }

  /**
   * This method will be run from timer, i.e. without any explicit request from outside, so to see if there may be new connections
   * we have to check it manually
   */
  final void checkTrialRegistrationAPIInTimer() {
    // When the API becomes available the timer is removed, so a later failed check can create a
    // new one.
    if (checkTrialRegistrationAPIAvailable()) {
      // Stop the timer, so that a later check is able to create a new one when needed.
      log.trace("LicenseAPI is available, timer is cancelling");
      stopConnectionCheckTimer();
    } else {
      log.trace("Timer LicenseAPI availability checking task has not detected connection");
    }
  }

  private void stopConnectionCheckTimer() {
    final ScheduledFuture<?> timer = licenseAvailCheckTimer.getAndSet(null);
    if (timer != null) {
      timer.cancel(true);
    }
  }

  /**
   * Dispose the contained instance and stop its refresh thread
   */
  private static void dispose() {
    // getAndSet(null) makes dispose run once and tells the refresh loop to stop.
    final Watcher instance = Watcher.instance.getAndSet(null);

    if (instance == null) {
      return;
    }

    log.info("Disposing of watcher: {}", instance);
    instance.stopConnectionCheckTimer();
    instance.licenseStatusChangeListeners.clear();
    instance.wakeupInstance();
    final Thread refreshThread = instance.refreshThread;
    if (refreshThread != null) {
      refreshThread.interrupt();
      try {
        // Waits at most 500 ms, then throws if the thread is still alive.
        refreshThread.join(500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      }

      if (refreshThread.isAlive()) {
        throw new IllegalStateException("refreshThread did not stop when interrupted");
      }
    }
  }

  /**
   * Runs a real check, which may schedule the retry timer, and does not just read a flag.
   */
  public static boolean isTrialRegistrationAPIAvailable() {
    final boolean result = instance.get().checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable={}", result);
    return result;
  }

}
