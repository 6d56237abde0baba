/*
 * Drives IDE plugin startup in two stages and leaves the IDE-specific pieces to subclasses.
 * criticalStart sets up the client adapter and then installs the IDE instance. start runs
 * criticalStart first, then a fixed sequence of detection, notification and cache steps, logging
 * any exception instead of rethrowing it. Both stages are guarded by static flags, so each runs at
 * most once per loaded class however many subclass instances call it.
 */
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HibernateDetector;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.utils.RebelBaseUtils;

public abstract class CommonStartup {

  private static AtomicBoolean criticalStarted = new AtomicBoolean(false); // same for all ide as this is common for all ide
  /**
   * Set before any of start's work runs, so a second call returns at once even if the first call
   * failed partway through.
   */
  private static AtomicBoolean started = new AtomicBoolean(false);

  /**
   * Initializes only things that are absolutely required due to ordering.
   */
  public void criticalStart() {
    // getAndSet checks and claims the flag in one atomic step, so two threads racing here cannot
    // both go on.
    if (criticalStarted.getAndSet(true)) {
      return;
    }

    // Logger is used in initJvmCache(); so we have to call it before..
    initJRebelClientAdapter();

    IdeInstance.setInstance(createAndGetIdeInstance());
  }

  public void start() {
    if (started.getAndSet(true)) {
      return;
    }

    // This does nothing if criticalStart already ran; otherwise it has to run here, because the
    // logger lookup below uses the adapter it initializes.
    criticalStart();

    Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);

    // The steps run in this order, and the first exception skips every remaining step, including
    // the success log line.
    try {
      HibernateDetector.getInstance().start();
      RebelBaseUtils.detectLogFiles();
      JRebelClientSettings.setFirstInstallTimestamp();

      UserNotifications.getInstance().addUserNotificationRenderer(getUserNotificationRenderer());

      // criticalStart() should be called before.
      initJvmCache();

      RebelBaseUtils.checkRebelFolderSource();

      SupportDialogOnboardingNotifier.show();

      log.info("started successfully");
    } catch (Exception e) {
      log.warn("unexpected exception", e);
    }
  }

  @NotNull
  protected abstract IdeInstance createAndGetIdeInstance();

  /**
   * Initializes the JVM cache; called from {@link #start()} after {@link #criticalStart()}.
   */
  protected abstract void initJvmCache();

  @NotNull
  protected abstract UserNotificationRenderer getUserNotificationRenderer();

  /**
   * Called first in criticalStart, before the IDE instance is created; start fetches its logger
   * from JRebelClientAdapter right after criticalStart returns.
   */
  protected abstract void initJRebelClientAdapter();

  @NotNull
  public static List<Watcher.Listener> getLicenseChangeListeners() {
    if (PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
      return Collections.emptyList();
    } else {
      // One-shot listener: it ignores loading statuses, sends the verify notification only if the
      // first settled status is valid, then unregisters itself either way.
      Watcher.Listener listener = new Watcher.Listener() {
        public void licenseStatusChanged(LicensingStatus newStatus) {
          if (newStatus.isLoading()) {
            return;
          }

          if (newStatus.isValid()) {
            LicenseNotifier.sendVerifyStartupSettingsNotification();
          }

          // After the first license status update verify settings once.
          Watcher.removeLicenseChangeListener(this);
        }
      };

      return Collections.singletonList(listener);
    }
  }
}
