/*
 * Collects debugger usage values kept in Preferences into a string map for reporting, and names
 * the key that callers may clear afterwards. Each value is copied under its own key, with the
 * last-connected time turned into a UTC time string.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class DebuggerUtil {

  public static final String DEBUGGER_USED_EVER = "debugger.used-ever";
  public static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";
  public static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";
  public static final String DEBUGGER_USED_TODAY = "debugger.used-today";

  public static Map<String, String> getDebuggerStats(Preferences preferences) {
    Map<String, String> map = new HashMap<>();
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, DEBUGGER_USED_EVER);
    fillLastConnectedTimeUtc(map, preferences);
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, DEBUGGER_LAST_CLIENT);
    PreferencesReaderUtil.fillMapIfPresent(map, preferences, DEBUGGER_USED_TODAY, Boolean.FALSE.toString());
    return map;
  }

  /**
   * Stored as a decimal long; a value that fails Long.parseLong is logged as a warning and left
   * out of the map, so one bad entry does not stop the report.
   */
  private static void fillLastConnectedTimeUtc(Map<String, String> map, Preferences preferences) {
    final String val = preferences.get(DEBUGGER_LAST_CONNECTED_TIME);
    if (val != null) {
      try {
        long timestamp = Long.parseLong(val);
        map.put(DEBUGGER_LAST_CONNECTED_TIME, StatisticsMessage.toUtcTimeString(timestamp));
      } catch (NumberFormatException ignore) {
        LoggerFactory.getLogger(DebuggerUtil.class).warn("invalid timestamp {}", val);
      }

    }
  }

  /**
   * Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
   */
  public static List<String> getRemovableProperties() {
    return Arrays.asList(DEBUGGER_USED_TODAY);
  }
}
