/*
 * Collects typed values as strings so that Preferences.run can write them in one locked load and
 * store.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes collected here are stored together by {@link Preferences#run(PreferencesTransaction)}.
 */
public class PreferencesTransaction {

  /**
   * Insertion-ordered: putting a key twice keeps its first position but the last value, and run
   * applies the entries in this order; entries can only be added, never removed.
   */
  final Map<String, String> values = new LinkedHashMap<String, String>();

  public void putInt(String key, int value) {
    values.put(key, String.valueOf(value));
  }

  public void putLong(String key, long value) {
    values.put(key, String.valueOf(value));
  }

  public void putBool(String key, boolean value) {
    values.put(key, String.valueOf(value));
  }
}
