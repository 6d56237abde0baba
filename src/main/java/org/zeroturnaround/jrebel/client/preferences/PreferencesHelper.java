package org.zeroturnaround.jrebel.client.preferences;

/**
 * Flags about the user's steps that the client keeps in its preference store.
 */
public class PreferencesHelper {

  private static final String PREF_IDE_STARTUP_SETTINGS_VISITED = "ide.startup-settings.visited-while-activated";

  public static boolean hasVisitedIdeStartupSettingsWhileActivated() {
    return PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_STARTUP_SETTINGS_VISITED, false).getValue();
  }

  public static void saveIdeStartupSettingsVisitedWhileActivated() {
    PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_STARTUP_SETTINGS_VISITED, false).setValue(true);
  }
}
