/*
 * Works out how many whole seconds passed from the first recorded startup to the first saved
 * reload, using the startup time kept in the preferences and the reload time from the metrics.
 * Both public methods currently give the same single-entry or empty map.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * How long it took from the first startup to the first reload.
 */
public class FirstReloadUtil {

  private static final String FIRST_STARTUP_TIME_KEY = "first-startup-time";
  private static final String TIME_TO_FIRST_RELOAD_KEY = "reload.first-after-startup-seconds";

  public static Map<String, String> createPropertiesForReloadMessage(MetricsStatistics statistics, Preferences preferences) {
    return createProperties(statistics, preferences);
  }

  public static Map<String, String> createPropertiesForStatsMessage(MetricsStatistics statistics, Preferences preferences) {
    return createProperties(statistics, preferences);
  }

  /**
   * Empty until both a startup and a reload are recorded.
   */
  private static Map<String, String> createProperties(MetricsStatistics statistics, Preferences preferences) {
    Map<String, String> result = new HashMap<String, String>();
    // Zero or less is taken as no reload recorded yet.
    long firstReload = statistics.getFirstSavedRedeploy();
    String firstStartup = preferences.get(FIRST_STARTUP_TIME_KEY);
    if (firstReload > 0 && firstStartup != null) {
      try {
        // The difference is clamped at 0 and divided by 1000 with truncation, e.g. reload 125999
        // and startup "20000" give 105999 / 1000 = "105", while a reload earlier than the startup
        // gives "0".
        result.put(TIME_TO_FIRST_RELOAD_KEY, String.valueOf(Math.max(0, firstReload - Long.parseLong(firstStartup)) / 1000));
      } catch (NumberFormatException ignore) {
        // an unreadable startup time reports nothing
      }
    }
    return result;
  }
}
