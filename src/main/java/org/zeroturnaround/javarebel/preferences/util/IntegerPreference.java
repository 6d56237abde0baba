/*
 * Integer preference whose stored text is parsed with Integer.valueOf.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class IntegerPreference extends PreferencesAdapter<Integer> {

  public IntegerPreference(Preferences prefs, String key, Integer def) {
    super(prefs, key, def);
  }

  /** Adds one to the value (the default when absent). */
  public void increment() {
    // Reads, adds one and writes back as two separate store calls, e.g. absent with default 0
    // stores "1".
    setValue(getValue() + 1);
  }

  @Override
  protected Integer parse(String value) {
    // Unparsable text throws NumberFormatException, which getValue turns into the default.
    return Integer.valueOf(value);
  }
}
