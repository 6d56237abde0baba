/*
 * Answers typed reads from one Properties object loaded by the store, falling back to the caller's
 * default when a value is missing or cannot be parsed.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.Properties;

/**
 * The values of a preference store at one moment; later writes to the store don't change it.
 */
public class PreferencesSnapshot implements ReadOnlyPreferences {

  private final Properties values;

  PreferencesSnapshot(Properties values) {
    this.values = values;
  }

  @Override
  public String get(String key) {
    return values.getProperty(key);
  }

  @Override
  public boolean getBoolean(String key, boolean def) {
    String value = get(key);
    // Only a missing key gives the default; a present value other than "true" in any case, such as
    // "yes", gives false.
    return value == null ? def : Boolean.parseBoolean(value);
  }

  @Override
  public int getInt(String key, int def) {
    try {
      // A missing key passes null, and Integer.parseInt(null) throws NumberFormatException like
      // "abc" or " 12" do, so all of them give the default.
      return Integer.parseInt(get(key));
    }
    catch (NumberFormatException e) {
      return def;
    }
  }

  @Override
  public long getLong(String key, long def) {
    try {
      return Long.parseLong(get(key));
    }
    catch (NumberFormatException e) {
      return def;
    }
  }
}
