/*
 * String preference that returns the stored text as is.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class StringPreference extends PreferencesAdapter<String> {

  public StringPreference(Preferences prefs, String key, String def) {
    super(prefs, key, def);
  }

  @Override
  protected String parse(String value) {
    // Cannot fail, so the default is used only while the key is absent.
    return value;
  }
}
