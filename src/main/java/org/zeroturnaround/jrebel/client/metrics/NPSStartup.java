package org.zeroturnaround.jrebel.client.metrics;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Decides from the survey's own nps.* preferences, which a stats send does not clear, whether the
 * survey is due and asks the IDE's shower to show it. The survey is not due once a score was given, after it was shown
 * {@link #MAX_SHOWING_COUNT} times, or within {@link #RESHOW_INTERVAL_MS} of its last showing.
 */
public class NPSStartup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSStartup.class);

  public interface NPSShower {
    void showNotification(long showAfterMilliseconds);
  }

  static final String NPS_LAST_SHOWN = "nps.last-shown";
  static final String NPS_TIMES_SHOWN = "nps.times-shown";
  static final String NPS_LAST_SUBMITTED = "nps.last-submitted";

  static final int MAX_SHOWING_COUNT = 3;
  static final long RESHOW_INTERVAL_MS = TimeUnit.DAYS.toMillis(90);
  /**
   * Not while the IDE is still starting up.
   */
  static final long SHOW_DELAY_MS = TimeUnit.MINUTES.toMillis(1);

  public static void init(@NotNull NPSShower shower) {
    if (isDue(System.currentTimeMillis())) {
      shower.showNotification(SHOW_DELAY_MS);
    } else {
      log.info("NPS survey is not due");
    }
  }

  static boolean isDue(long now) {
    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    return !prefs.getLongPref(NPS_LAST_SUBMITTED, null).isPresent()
        && prefs.getIntegerPref(NPS_TIMES_SHOWN, 0).getValue() < MAX_SHOWING_COUNT
        && now - prefs.getLongPref(NPS_LAST_SHOWN, 0L).getValue() >= RESHOW_INTERVAL_MS;
  }

  public static void onNotificationDisplayed() {
    PreferencesWrapper prefs = PreferencesWrapper.getInstance();
    prefs.getBooleanPref(Metrics.NPS_NOTIFICATION_SHOWN, false).setValue(true);
    prefs.getIntegerPref(Metrics.NPS_SHOWING_COUNT, 0).increment();
    prefs.getIntegerPref(NPS_TIMES_SHOWN, 0).increment();
    prefs.getLongPref(NPS_LAST_SHOWN, 0L).setValue(System.currentTimeMillis());
  }

  public static void onNotificationClosed() {
    log.info("NPS survey closed, shown {} times", PreferencesWrapper.getInstance().getIntegerPref(Metrics.NPS_SHOWING_COUNT, 0).getValue());
  }
}
