/*
 * Turns NPS survey and IDE support preferences into key/value entries for statistics messages,
 * using PreferenceAdapterFactory for typed reads. getRemovableProperties lists the keys that
 * MixpanelMetrics clears after a stats message is sent successfully. copyNpsProperties reads the
 * NPS values as raw strings into a ValueCollection.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferencesAdapter;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class RemoteStatsUtil {

  public static Map<String, Object> getStats(PreferenceAdapterFactory preferenceAdapter) {
    Map<String, Object> map = new HashMap<String, Object>();

    // NPS entries are reported only once the notification has been shown. The score and showing
    // count are added only when a submission time is present, and each only if its own preference
    // exists.
    boolean isShown = preferenceAdapter.getBooleanPref("nps.notification.shown", false).getValue();
    if (isShown) {
      addValue(map, "nps.notification.shown", isShown);

      LongPreference timeSubmitted = preferenceAdapter.getLongPref("nps.time-submitted", 0L);
      if (timeSubmitted.isPresent()) {
        addValue(map, "nps.time-submitted", StatisticsMessage.toUtcTimeString(timeSubmitted.getValue()));

        addIfPresent(map, preferenceAdapter.getIntegerPref("nps.score", -1));
        addIfPresent(map, preferenceAdapter.getIntegerPref("nps.showing-count", -1));
      }
    }

    StringPreference sendTimePref = preferenceAdapter.getStringPref("ide-support.send-time", null);
    // The IDE support group depends on the send time being present; its other four keys are then
    // added with their null defaults, whether they exist or not.
    if (sendTimePref.isPresent()) {
      addValue(map, sendTimePref);

      addValue(map, preferenceAdapter.getBooleanPref("ide-support.send-result", null));
      addValue(map, preferenceAdapter.getStringPref("ide-support.issue", null));

      addValue(map, preferenceAdapter.getIntegerPref("ide-support.zip-size-kb", null));
      addValue(map, preferenceAdapter.getIntegerPref("ide-support.total-usage-count", null));
    }

    return map;
  }

  /**
   * ide-support.total-usage-count is not in this list, so it survives a successful stats send
   * while the other reported keys are cleared.
   */
  public static List<String> getRemovableProperties() {
    return Arrays.asList(
      "nps.showing-count",
      "nps.time-submitted",
      "nps.notification.shown",
      "nps.score",
      "ide-support.send-time",
      "ide-support.send-result",
      "ide-support.issue",
      "ide-support.zip-size-kb"
      );
  }

  private static void addIfPresent(Map<String, Object> map, PreferencesAdapter<?> pref) {
    if (pref.isPresent()) {
      addValue(map, pref.getKey(), pref.getValue());
    }
  }

  private static void addValue(Map<String, Object> map, PreferencesAdapter<?> pref) {
    addValue(map, pref.getKey(), pref.getValue());
  }

  private static void addValue(Map<String, Object> map, String key, Object value) {
    map.put(key, value);
  }

  static ReportMessage.ValueCollection copyNpsProperties(Preferences preferences) {
    ReportMessage.ValueCollection npsValues = new ReportMessage.ValueCollection();

    npsValues.add("nps.score", preferences.get("nps.score", "-1"));
    npsValues.add("nps.showing-count", preferences.get("nps.showing-count", "-1"));
    // Missing values fall back to -1 for score and count, and to 0 for the time, which is
    // converted to a UTC time string like a stored timestamp.
    npsValues.add("nps.time-submitted", StatisticsMessage.toUtcTimeString(Long.parseLong(preferences.get("nps.time-submitted", "0"))));

    return npsValues;
  }
}
