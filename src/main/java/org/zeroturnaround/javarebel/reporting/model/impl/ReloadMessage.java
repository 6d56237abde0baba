/*
 * Builds the reload report. It adds reload-specific entries to the common statistics values:
 * properties from FirstReloadUtil, the first saved redeploy time, and a one-time reload.is-first
 * flag. The stored preferences back both FirstReloadUtil and the adapter that reads and persists
 * that flag.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ReloadMessage extends StatisticsMessage {
  private final PreferenceAdapterFactory preferenceAdapter;
  private final Preferences preferences;

  public ReloadMessage(Licensing.SDKLicenseInfo info, Preferences prefs, UserMetadata udm, JRebelMetadata rbm, MetricsStatistics statistics) {
    super(MessageType.Reload, info, udm, rbm, statistics);
    this.preferences = prefs;
    // Anonymous adapter that exposes the stored preferences, so getBooleanPref reads and writes
    // the same Preferences instance.
    this.preferenceAdapter = new PreferenceAdapterFactory() {
      @Override
      public Preferences getPrefs() {
        return ReloadMessage.this.preferences;
      }
    };
  }

  @Override
  protected ValueCollection loadValues() {
    return ValueCollection.merge(
        super.loadValues(), reloadValues());
  }

  private ValueCollection reloadValues() {
    ValueCollection values = new ValueCollection();

    // Stored as the string "true" rather than a Boolean object.
    values.add("reloaded", String.valueOf(Boolean.TRUE));

    for(Map.Entry<String, String> entry: FirstReloadUtil.createPropertiesForReloadMessage(statistics, preferences).entrySet()){
      values.add(entry.getKey(), entry.getValue());
    }

    // Non-positive times are skipped.
    if (statistics.getFirstSavedRedeploy() > 0) {
      values.add("reload.first-time", toUtcTimeString(statistics.getFirstSavedRedeploy()));
    }

    // Reads false when the preference has never been set.
    BooleanPreference reloadIsFirstSent = preferenceAdapter.getBooleanPref("reload.is-first.sent", false);

    /*
    we don't send first-reload events if license source is "remoting"
    */
    if(!reloadIsFirstSent.getValue() && !info.isLicenseSourceRemoting()) {
      // The flag is persisted while the values load, not when the message is sent. Because values
      // are cached per message, this runs once per instance, and later messages omit
      // reload.is-first. Remoting-source reloads never set it, so a later non-remoting reload can
      // still be the first.
      reloadIsFirstSent.setValue(true);
      values.addTrackOnly("reload.is-first", true);
    }

    return values;
  }
}
