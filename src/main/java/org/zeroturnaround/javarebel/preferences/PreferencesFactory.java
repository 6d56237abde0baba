package org.zeroturnaround.javarebel.preferences;

import java.io.File;

public class PreferencesFactory {

  static final String PREFERENCES_FILE_NAME = "jrebel-prefs.properties";

  /** The store in the given folder; all stores on one folder share its file. */
  public static Preferences getInstance(File baseDir) {
    return new Preferences(new File(baseDir, PREFERENCES_FILE_NAME));
  }
}
