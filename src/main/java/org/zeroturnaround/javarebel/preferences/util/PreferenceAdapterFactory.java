/*
 * Builds typed preference adapters bound to the store that subclasses supply.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Hands out typed preference values of the store that {@link #getPrefs()} gives.
 */
public abstract class PreferenceAdapterFactory {

  /**
   * Called again for every adapter built, so the store it returns at that moment is the one that
   * adapter keeps using.
   */
  public abstract Preferences getPrefs();

  /**
   * Each call makes a new adapter; two adapters on the same key read and write the same stored
   * value.
   */
  public BooleanPreference getBooleanPref(String key, Boolean def) {
    return new BooleanPreference(getPrefs(), key, def);
  }

  public IntegerPreference getIntegerPref(String key, Integer def) {
    return new IntegerPreference(getPrefs(), key, def);
  }

  public LongPreference getLongPref(String key, Long def) {
    return new LongPreference(getPrefs(), key, def);
  }

  public StringPreference getStringPref(String key, String def) {
    return new StringPreference(getPrefs(), key, def);
  }
}
