/*
 * Checks two notification deciders against preferences stored under a temporary rebel.base. The
 * remoting reminder is decided from a preference snapshot, usage statistics and a supplier of
 * configured remote servers. The upgrade notifier stays suppressed unless the user is marked as an
 * upgrader, and becomes suppressed again once its dismiss command is handled.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.NopMetricsStatistics;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingIsAvailableReminderNotification.ShowNotification;

class OtherNotifiersTest {

  @TempDir
  Path home;

  @BeforeEach
  void pointAtHome() {
    System.setProperty("rebel.base", home.toString());
  }

  @AfterEach
  void reset() {
    System.clearProperty("rebel.base");
  }

  /**
   * Builds statistics that answer only the three counts the reminder reads; every other method
   * keeps its no-op default.
   */
  private static NopMetricsStatistics stats(final int redeploys, final int remoteSyncs, final int historyDays) {
    return new NopMetricsStatistics() {
      @Override
      public int getRedeployCountLast30Days() { return redeploys; }

      @Override
      public int getRemoteSyncCountLast30Days() { return remoteSyncs; }

      @Override
      public int getHistoryLengthInDays() { return historyDays; }
    };
  }

  @Test
  void remotingReminderShowsEachStageOnceForLocalUsersOfTheRemoteDebugger() {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // Without the debugging-used preference nothing is shown, even with five redeploys and forty
    // days of history.
    assertEquals(ShowNotification.DO_NOT_SHOW,
        RemotingIsAvailableReminderNotification.shouldShow(prefs.snapshot(), stats(5, 0, 40), () -> Collections::emptyList));

    prefs.putBoolean(RemotingIsAvailableReminderNotification.REMOTING_REMINDER_DEBUGGING_USED, true);
    // With debugging used, five redeploys, no remote syncs and no configured servers give the
    // seven-day stage. Four redeploys, one remote sync or one configured server each turn it off.
    assertEquals(ShowNotification.SHOW_7,
        RemotingIsAvailableReminderNotification.shouldShow(prefs.snapshot(), stats(5, 0, 10), () -> Collections::emptyList));
    assertEquals(ShowNotification.DO_NOT_SHOW,
        RemotingIsAvailableReminderNotification.shouldShow(prefs.snapshot(), stats(4, 0, 10), () -> Collections::emptyList));
    assertEquals(ShowNotification.DO_NOT_SHOW,
        RemotingIsAvailableReminderNotification.shouldShow(prefs.snapshot(), stats(5, 1, 10), () -> Collections::emptyList));
    assertEquals(ShowNotification.DO_NOT_SHOW,
        RemotingIsAvailableReminderNotification.shouldShow(prefs.snapshot(), stats(5, 0, 10), () -> () -> Collections.singleton("server")));

    // Once the seven-day stage is recorded it is not offered again, and thirty days of history
    // then give the thirty-day stage.
    RemotingIsAvailableReminderNotification.recordShowing(prefs, ShowNotification.SHOW_7);
    assertEquals(ShowNotification.DO_NOT_SHOW,
        RemotingIsAvailableReminderNotification.shouldShow(prefs.snapshot(), stats(5, 0, 10), () -> Collections::emptyList));
    assertEquals(ShowNotification.SHOW_30,
        RemotingIsAvailableReminderNotification.shouldShow(prefs.snapshot(), stats(5, 0, 30), () -> Collections::emptyList));
  }

  @Test
  void upgradeNotificationOnlyForUpgradersUntilDismissed() {
    UpgradeToJRebel7Notifier notifier = new UpgradeToJRebel7Notifier();
    assertTrue(notifier.shouldSuppressNotification());

    UpgradeToJRebel7Notifier.setValidUpgrader(true);
    assertFalse(notifier.shouldSuppressNotification());

    // handle returns true for the dismiss command, after which the notifier is suppressed even
    // though the upgrader flag is still set.
    assertTrue(CommonCommandHandler.handle(Command.DISMISS_JR7_UPGRADE_NOTIFICATION));
    assertTrue(notifier.shouldSuppressNotification());
  }
}
