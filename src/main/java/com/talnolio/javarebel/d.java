package com.talnolio.javarebel;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The client GUID: one set for the time of an activation, else the stored one, which is made and
 * stored on first use.
 */
class d {
  private static volatile String override;

  static synchronized String a() {
    if (override != null)
      return override;
    String guid = PreferencesWrapper.getInstance().getPrefs().get(bi.PREF_GUID);
    if (guid == null) {
      guid = bd.a();
      bi.a(guid);
    }
    return guid;
  }

  /** Null drops the one set. */
  static void a(String guid) {
    override = guid;
  }
}
