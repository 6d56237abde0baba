package com.talnolio.jrebel;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * Remembers whether the user has seen the remote server configuration; the IDE marks it when it
 * opens that page.
 */
public class RemotingConfigurationShownTracker {

  private static final String PREF_SHOWN = "rebel.ide.remoting-configuration.shown";

  public static boolean hasShown() {
    return PreferencesWrapper.getInstance().getBooleanPref(PREF_SHOWN, false).getValue();
  }
}
