package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * One typed value of a preference store: the default is given while the key is absent, and setting
 * null removes the key.
 */
public abstract class PreferencesAdapter<T> {

  private final Preferences prefs;
  private final String key;
  private final T def;

  protected PreferencesAdapter(Preferences prefs, String key, T def) {
    this.prefs = prefs;
    this.key = key;
    this.def = def;
  }

  protected abstract T parse(String value);

  public String getKey() {
    return key;
  }

  public boolean isPresent() {
    return prefs.get(key) != null;
  }

  public T getValue() {
    String value = prefs.get(key);
    if (value == null)
      return def;
    try {
      return parse(value);
    }
    catch (NumberFormatException e) {
      return def;
    }
  }

  public void setValue(T value) {
    prefs.put(key, value == null ? null : String.valueOf(value));
  }
}
