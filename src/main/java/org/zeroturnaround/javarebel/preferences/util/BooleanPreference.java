/*
 * Boolean preference that reads the stored text with Boolean.valueOf.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class BooleanPreference extends PreferencesAdapter<Boolean> {

  public BooleanPreference(Preferences prefs, String key, Boolean def) {
    super(prefs, key, def);
  }

  @Override
  protected Boolean parse(String value) {
    // Never throws, so any stored text other than "true" in any case gives false rather than the
    // default.
    return Boolean.valueOf(value);
  }
}
