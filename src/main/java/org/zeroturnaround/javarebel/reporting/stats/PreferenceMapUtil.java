package org.zeroturnaround.javarebel.reporting.stats;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * A string map kept as one JSON value under one preference key, for the listeners whose items are
 * reported with the next stats message.
 */
class PreferenceMapUtil {

  @SuppressWarnings("unchecked")
  static synchronized void put(Preferences prefs, String prefKey, String key, String value) {
    Map<String, String> map = read(prefs, prefKey);
    map.put(key, value);
    prefs.put(prefKey, JSONObject.toJSONString(map));
  }

  /**
   * @return the stored map, with each key prefixed by the given prefix
   */
  static Map<String, String> read(Preferences prefs, String prefKey, String prefix) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> e : read(prefs, prefKey).entrySet()) {
      result.put(prefix + e.getKey(), e.getValue());
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, String> read(Preferences prefs, String prefKey) {
    Object value = JSONValue.parse(prefs.get(prefKey, "{}"));
    return value instanceof Map ? new LinkedHashMap<String, String>((Map<String, String>) value) : new LinkedHashMap<String, String>();
  }
}
