/*
 * Singleton adapter factory whose getPrefs resolves the preference store in the preferred metadata
 * folder.
 */
package org.zeroturnaround.jrebel.client.preferences;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;

/**
 * The client's preference store, in the metadata folder.
 */
public class PreferencesWrapper extends PreferenceAdapterFactory {

  private static final PreferencesWrapper INSTANCE = new PreferencesWrapper();

  public static PreferencesWrapper getInstance() {
    return INSTANCE;
  }

  @Override
  public Preferences getPrefs() {
    // Resolved on every call rather than cached, so a change to the preferred metadata folder is
    // followed.
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }
}
