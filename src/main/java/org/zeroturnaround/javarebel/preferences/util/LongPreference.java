/*
 * Long preference whose stored text is parsed with Long.valueOf.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class LongPreference extends PreferencesAdapter<Long> {

  public LongPreference(Preferences prefs, String key, Long def) {
    super(prefs, key, def);
  }

  @Override
  protected Long parse(String value) {
    // Unparsable text such as "12L" throws NumberFormatException, which getValue turns into the
    // default.
    return Long.valueOf(value);
  }
}
