package org.zeroturnaround.javarebel.reporting;

import java.util.Collections;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Keeps the statistics values of an agent VM in the shared preferences, as one JSON value, until the
 * IDE sends them with its stats message.
 */
public class StatsPersister {

  private static final String PREF_KEY = "stats.persisted-vm-properties";

  private final Preferences preferences;

  public StatsPersister(Preferences preferences) {
    this.preferences = preferences;
  }

  public void store(Map<String, Object> properties) {
    preferences.put(PREF_KEY, JSONObject.toJSONString(properties));
  }

  /**
   * @return the stored values; empty when none are stored
   */
  @SuppressWarnings("unchecked")
  public Map<String, ?> load() {
    Object stored = JSONValue.parse(preferences.get(PREF_KEY, "{}"));
    return stored instanceof Map ? (Map<String, ?>) stored : Collections.<String, Object>emptyMap();
  }
}
