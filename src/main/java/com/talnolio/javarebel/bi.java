package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Licensing values kept in the preference store: the activation code, the client GUID and the time
 * a signed licence or trial was activated, which stays as the trial footprint.
 */
class bi {
  static final String PREF_TOKEN = "jr_authentication_token";
  static final String PREF_GUID = "jr_guid";
  private static final String PREF_ACTIVATED = "jr_license_activated";

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  /** Stores the UTC time a signed licence was activated. */
  static void c(String utcTime) {
    prefs().put(PREF_ACTIVATED, utcTime);
  }

  static String c() {
    return prefs().get(PREF_ACTIVATED);
  }

  /** The activation time of the stored licence file. */
  static String o() {
    return c();
  }

  static void a(byte[] activationCode) {
    prefs().putBytes(PREF_TOKEN, activationCode);
  }

  static byte[] g() {
    return prefs().getBytes(PREF_TOKEN);
  }

  static void a(String guid) {
    prefs().put(PREF_GUID, guid);
  }
}
