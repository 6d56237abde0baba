package org.zeroturnaround.javarebel.preferences;

/**
 * Typed reads of stored preference values. A missing or unparsable value gives the default.
 */
public interface ReadOnlyPreferences {

  String get(String key);

  boolean getBoolean(String key, boolean def);

  int getInt(String key, int def);

  long getLong(String key, long def);
}
