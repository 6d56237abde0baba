/*
 * Decides whether to remind a user who has used remote debugging, but has set up no remote
 * servers, that the license can be used remotely, and shows that reminder. schedulePollAndShow
 * runs a check after a 30 s delay. remoteDebuggingUsed first stores the debugger flag and then
 * checks. Both run testAndShow on the shared scheduler. testAndShow asks shouldShow for a verdict,
 * saves it with recordShowing and only then calls show. All of this runs inside a non-blocking
 * lock, so attempts made at the same time are dropped rather than queued.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.RemotingConfigurationShownTracker;
import com.talnolio.jrebel.remoting.RemotingContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RemotingIsAvailableReminderNotification {
	/**
	 * Set by remoteDebuggingUsed; while it is unset, shouldShow never allows the reminder.
	 */
	static final String REMOTING_REMINDER_DEBUGGING_USED = "rebel.ide.remoting-reminder.remote-debugger-used";
	// this preference signifies whether a user has received a reminder of remoting being available.
	static final String REMOTING_REMINDER_SHOWN_7 = "rebel.ide.remoting-reminder.shown-7-day";
	static final String REMOTING_REMINDER_SHOWN_30 = "rebel.ide.remoting-reminder.shown-30-day";

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingIsAvailableReminderNotification.class);

	// when set, the reminder is always shown regardless of preferences and statistics
	private static final boolean TEST_MODE = RebelConf.getBooleanOrDefault("rebel.ide.test.always_show_remoting_config_reminder", false);

	/**
	 * Taken by tryRun and held only while one check-and-show runs.
	 */
	private static final Lock notificationAttemptMutex = new ReentrantLock();

	public static void show() {
		String title = "Haven\u2019t Tried Using JRebel Remotely?";
		StringBuilder sb = new StringBuilder();
		sb.append("Unlock the full potential of JRebel - ");
		sb.append(HtmlUtils.link("openRemotingServersList", "use your license in a remote environment today!"));
		sb.append("<br><br>");
		sb.append(HtmlUtils.link("closeNotification", "Got it"));
		sb.append(HtmlUtils.whiteSpace(4));
		sb.append(HtmlUtils.link(NotificationType.REMOTING_NOT_CONFIGURED.command, "Don\'t show this again"));
		// The reminder is shown once, immediately, and stays on screen for 30 seconds.
		UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.REMOTING, Level.INFO)
			.setMessage(new HtmlMessageProducer(title, sb.toString()))
			.setTimeToShowInMilliseconds(TimeUnit.SECONDS.toMillis(30))
			.setType(NotificationType.REMOTING_NOT_CONFIGURED)
			.immediate()
			.send();
	}

	public static void schedulePollAndShow() {
		// Runs a single time, 30 seconds after the call; it does not repeat.
		SharedScheduler.getExecutor().schedule(RemotingIsAvailableReminderNotification::testAndShow, 30, TimeUnit.SECONDS);
	}

	public static void remoteDebuggingUsed() {
		// Runs on the scheduler with the preference write before the check, so shouldShow already
		// sees the new flag.
		SharedScheduler.getExecutor().execute(() -> {
			PreferencesWrapper.getInstance().getPrefs().putBoolean(REMOTING_REMINDER_DEBUGGING_USED, true);
			testAndShow();
		});
	}

	private static void testAndShow() {
		tryRun(() -> {
			Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
			MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
			RemotingContext remotingContext = IdeRemoting.getInstance();
			// TEST_MODE forces the 30-day variant and skips every condition, but the reminder is
			// still recorded as shown.
			ShowNotification shouldShow = TEST_MODE ? ShowNotification.SHOW_30 : shouldShow(prefs.snapshot(), statistics, remotingContext);
			if (ShowNotification.DO_NOT_SHOW == shouldShow)
				return;
			else {
				// The shown flags are saved before showing, so a later attempt sees them even if
				// show throws.
				recordShowing(prefs, shouldShow);
				show();
			}
		});
	}


	enum ShowNotification {
		DO_NOT_SHOW,
		SHOW_7,
		SHOW_30
	}

	/**
	 * The checks run in order. Any one of these rules the reminder out: the debugger was never
	 * used, the configuration was already shown, instance servers exist, there were fewer than 5
	 * redeploys in 30 days, or there was any remote sync in 30 days. After that, the 30-day
	 * reminder wins if it is not yet shown and history reaches 30 days; otherwise the 7-day one
	 * applies if it is not yet shown and history reaches 7. For example, 8 redeploys, 0 remote
	 * syncs, 12 days and neither flag set give SHOW_7; at 35 days the result is SHOW_30 even if
	 * the 7-day reminder was shown.
	 */
	static ShowNotification shouldShow(
		ReadOnlyPreferences prefs,
		MetricsStatistics statistics,
		RemotingContext remotingContext
	) {
		boolean remoteDebuggerUsed = prefs.getBoolean(REMOTING_REMINDER_DEBUGGING_USED, false);
		boolean reminderShown7 = prefs.getBoolean(REMOTING_REMINDER_SHOWN_7, false);
		boolean reminderShown30 = prefs.getBoolean(REMOTING_REMINDER_SHOWN_30, false);

		if (!remoteDebuggerUsed) {
			log.debug("remoting configuration reminder, no remote debugger usage. Will not show.");
			return ShowNotification.DO_NOT_SHOW;
		}

		if (RemotingConfigurationShownTracker.hasShown()) {
			log.debug("remoting configuration reminder, remote server configuration has already been shown. Will not remind.");
			return ShowNotification.DO_NOT_SHOW;
		}

		if (!remotingContext.getConfigurations().getInstanceServers().isEmpty()) {
			log.debug("remoting configuration reminder, user has already configured remoting. Will not show again.");
			return ShowNotification.DO_NOT_SHOW;
		}

		int remoteSyncCountLast30Days = statistics.getRemoteSyncCountLast30Days();
		int redeployCountLast30Days = statistics.getRedeployCountLast30Days();
		int historyLengthInDays = statistics.getHistoryLengthInDays();

		if (redeployCountLast30Days < 5) {
			log.debug("remoting configuration reminder, less than 5 local redeploys. Will not show.");
			return ShowNotification.DO_NOT_SHOW;
		}

		if (remoteSyncCountLast30Days != 0) {
			log.debug("remoting configuration reminder, user has already used remoting. Will not show.");
			return ShowNotification.DO_NOT_SHOW;
		}

		// A shown 30-day reminder ends all further reminders, because it is checked before the
		// 7-day branch.
		if (reminderShown30) {
			log.debug("remoting configuration reminder has already been shown (30). Will not show again.");
			return ShowNotification.DO_NOT_SHOW;
		}
		else if (historyLengthInDays >= 30) {
			log.debug("remoting configuration reminder show 30");
			return ShowNotification.SHOW_30;
		}

		if (reminderShown7) {
			log.debug("remoting configuration reminder has already been shown (7). Will not show again.");
			return ShowNotification.DO_NOT_SHOW;
		}
		else if (historyLengthInDays >= 7) {
			log.debug("remoting configuration reminder show 7");
			return ShowNotification.SHOW_7;
		}
		else {
			log.debug("remoting configuration reminder, less than 7 days of history. Will not show");
			return ShowNotification.DO_NOT_SHOW;
		}
	}

	static void recordShowing(Preferences prefs, ShowNotification showNotification) {
		PreferencesTransaction tx = new PreferencesTransaction();
		// DO_NOT_SHOW writes nothing; the transaction is run only for the two show cases.
		switch (showNotification) {
			case SHOW_30:
				tx.putBool(REMOTING_REMINDER_SHOWN_30, true);
				// the 30-day reminder also counts as the 7-day one
				tx.putBool(REMOTING_REMINDER_SHOWN_7, true);
				prefs.run(tx);
				break;
			case SHOW_7:
				tx.putBool(REMOTING_REMINDER_SHOWN_7, true);
				prefs.run(tx);
				break;
			case DO_NOT_SHOW:
			default:
				// do nothing
		}
	}

	private static void tryRun(Runnable task) {
		// If another attempt holds the lock, this one is skipped without waiting, so overlapping
		// triggers never both run the check.
		if (notificationAttemptMutex.tryLock()) {
			try {
				task.run();
			}
			finally {
				notificationAttemptMutex.unlock();
			}
		}
	}
}
