/*
 * Lists each kind of reporting message with its wire name, the licence types for which it may be
 * tracked and identified, and a filter that decides whether a given send goes ahead. shouldTrack
 * first checks that license info is present and its type allowed, and only then runs the filter.
 * The filter may write a flag to Preferences, so each call that reaches it can change stored
 * state.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;

public enum MessageType {
  Alias(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_ALWAYS,
      "alias"),
  AliasIssue(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_ALWAYS,
      "alias-issue"),
  Activate(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE,
      "activate"),
  Register(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE,
      "register"),
  Configured(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE,
      "configured"),
  Startup(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE,
      "startup"),
  Reload(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE,
      "reload"),
  Stats(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_ALWAYS,
      "stats"),
  Connectivity(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_ALWAYS,
      "connectivity"),
  Multicast(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_ALWAYS,
      "multicast"),
  IdeSupport(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_ALWAYS,
      "ide.send-support"),
  /**
   * An empty identify set makes shouldIdentify return false for any license, while tracking still
   * follows the full type list.
   */
  IdeNotifications(
      LicenceType.values(),
      new LicenceType[0],
      TrackFilterImpl.TRACK_ALWAYS,
      "ide.notifications"),
  IdeRebelXmlConfig(
      LicenceType.values(),
      new LicenceType[0],
      TrackFilterImpl.TRACK_ALWAYS,
      "ide.rebel-xml-config"),
  Nps(
      LicenceType.values(),
      LicenceType.values(),
      TrackFilterImpl.TRACK_ALWAYS,
      "nps");

  private final Set<LicenceType> validTrack;
  private final Set<LicenceType> validIdentify;
  private Strategy strategy;
  private final String name;

  MessageType(LicenceType[] validTrack, LicenceType[] validIdentify, TrackFilter filter, String name) {
    this.validTrack = new HashSet<LicenceType>(Arrays.asList(validTrack));
    this.validIdentify = new HashSet<LicenceType>(Arrays.asList(validIdentify));
    // The preference key uses the constant's name, since toString is not overridden, e.g. Activate
    // gets "Activate.track_event.sent", so each constant keeps its own once-only flag.
    this.strategy = new Strategy(this + ".track_event.sent", filter);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean shouldTrack(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
    // LicenceType.valueOf throws IllegalArgumentException if getTypeAsString matches no constant
    // name; the && order means the filter, and its write, run only for a non-null license of an
    // allowed type.
    return licenseInfo != null && validTrack.contains(LicenceType.valueOf(licenseInfo.getTypeAsString()))
        && strategy.isValid(licenseInfo, preferences);
  }

  public boolean shouldIdentify(Licensing.SDKLicenseInfo licenseInfo) {
    return licenseInfo != null && validIdentify.contains(LicenceType.valueOf(licenseInfo.getTypeAsString()));
  }

  private interface TrackFilter {
    public boolean isValid(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId);
  }

  private enum TrackFilterImpl implements TrackFilter {

    TRACK_ALWAYS {
      public boolean isValid(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
        return true;
      }
    },

    /**
     * Trace for a non-evaluation license: the first call finds no stored value, writes "true" and
     * returns true; the next call reads "true" (in any case) and returns false. An evaluation
     * license skips the read, rewrites the flag and is tracked every time.
     */
    TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE {
      public boolean isValid(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences, String persistenceId) {
        // eval license - always track
        if (!isEval(licenseInfo)) {
          String value = getValue(preferences, persistenceId);
          // track non-eval license first time only
          if (value != null && value.equalsIgnoreCase(Boolean.TRUE.toString())) {
            return false;
          }
        }
        writeValue(preferences, persistenceId);
        return true;
      }
    };

    private static String getValue(Preferences preferences, String persistenceId) {
      return preferences.get(persistenceId);
    }

    private static void writeValue(Preferences preferences, String persistenceId) {
      preferences.put(persistenceId, Boolean.toString(true));
    }

    public boolean isEval(Licensing.SDKLicenseInfo licenseInfo) {
      return licenseInfo.getLicenseType() == Licensing.SDKLicenseInfo.LICENSE_TYPE_EVALUATION;
    }
  }

  /**
   * Binds a constant's preference key to its filter so shouldTrack need not pass the key itself.
   */
  private static class Strategy {

    private String persistenceId;
    private TrackFilter filter;

    public Strategy(String persistenceId, TrackFilter filter) {
      this.persistenceId = persistenceId;
      this.filter = filter;
    }

    public boolean isValid(Licensing.SDKLicenseInfo licenseInfo, Preferences preferences) {
      return filter.isValid(licenseInfo, preferences, persistenceId);
    }
  }
}
