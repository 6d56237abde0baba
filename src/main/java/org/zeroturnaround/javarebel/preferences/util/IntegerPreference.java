package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class IntegerPreference extends PreferencesAdapter<Integer> {

  public IntegerPreference(Preferences prefs, String key, Integer def) {
    super(prefs, key, def);
  }

  @Override
  protected Integer parse(String value) {
    return Integer.valueOf(value);
  }
}
