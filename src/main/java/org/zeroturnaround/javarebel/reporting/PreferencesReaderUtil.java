package org.zeroturnaround.javarebel.reporting;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Copies and clears preference values for the stats messages.
 */
public class PreferencesReaderUtil {

  /**
   * Puts the stored value of the key into the map, if there is one.
   */
  public static void fillMapIfPresent(Map<String, String> map, Preferences preferences, String key) {
    String value = preferences.get(key);
    if (value != null) {
      map.put(key, value);
    }
  }

  /**
   * Puts the stored value of the key, or the default when none is stored.
   */
  public static void fillMapIfPresent(Map<String, String> map, Preferences preferences, String key, String def) {
    map.put(key, preferences.get(key, def));
  }

  public static void clearKeys(Preferences preferences, List<String> keys) {
    for (String key : keys) {
      preferences.remove(key);
    }
  }
}
