/*
 * Common base for reports that carry usage statistics. loadValues merges license, user and JVM
 * values, system-property values and redeploy statistics, and subclasses merge their own values on
 * top. The license values branch on the license source (remoting versus local IDE or command line,
 * MyJRebel versus others, license server), and personal and license details are marked
 * identify-only so they stay out of the track properties. Time values are formatted in UTC to the
 * second.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public abstract class StatisticsMessage extends ReportMessage {

  protected final MetricsStatistics statistics;

  public StatisticsMessage(MessageType type, Licensing.SDKLicenseInfo info, UserMetadata udm, JRebelMetadata rbm, MetricsStatistics ms) {
    super(type, info, udm, rbm);
    this.statistics = ms;
  }

  @Override
  protected ValueCollection loadValues() {
    // statisticsValues is merged last, so it wins on any key it shares with the two earlier
    // collections.
    return ValueCollection.merge(licenceAndJvmValues(), systemPropertyValues(), statisticsValues());
  }

  private ValueCollection licenceAndJvmValues() {
    ValueCollection values = new ValueCollection();

    values.add("guid", info.getGuid());

    // Order id and seat count are reported only for licenses that have an e-mail.
    if (info.getEMail() != null) {
      values.addIdentifyOnly("$email", info.getEMail());
      if (info.getOrderId()!=null) {
        values.addIdentifyOnly("order-uid", info.getOrderId());
      }
      // The value is either the string "unlimited" or the seat count itself.
      values.add("seat-count", info.areSeatsUnlimited() ? "unlimited" : info.getNumberOfSeats());
    }
    // Both names are required; if only one is present, neither is sent.
    if (!isBlank(info.getFirstName()) && !isBlank(info.getLastName())) {
        values.addIdentifyOnly("$first_name", info.getFirstName());
        values.addIdentifyOnly("$last_name", info.getLastName());
    }
    if (isEval() && info.getActivationTimestamp() != null) {
      values.add("activated", info.getActivationTimestamp());
    }
    if (!isBlank(info.getZeroIds())) {
      values.addIdentifyOnly("zero-ids", info.getZeroIds());
    }
    values.add("jrebel-core", jRebelMetadata.core);
    values.add("jrebel-version", jRebelMetadata.version);
    values.add("log.agent.level", jRebelMetadata.logLevel);
    values.addIdentifyOnly("user-name", userMetadata.rebelUser);

    // In remoting mode the IDE name comes from the license info, and no IDE product, version or
    // plugin version is sent.
    if (info.isLicenseSourceRemoting()) {
      // the ide name reported in remoting mode is normalized here
      values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(info.getIde()));
      values.add("startup-mode", "remoting");
      addPaasProviderValues(values);
      values.add("remote.docker", VMUtil.runsInDocker());
      values.add("remote.vagrant", VMUtil.isVagrantDetected());
    } else {
      values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));
      values.add("ide-product", userMetadata.ideProduct);
      values.add("ide-version", userMetadata.ideVersion);
      values.add("ide-plugin-version", userMetadata.idePluginVersion);

      // A null or whitespace-only IDE name means command-line startup.
      if (isBlank(userMetadata.ide)) {
        values.add("startup-mode", "cli");
      } else {
        values.add("startup-mode", "ide");
      }
    }

    if (info.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_MYJREBEL) {
      // MyJRebel licenses report their authentication code and full name; all other sources report
      // the organization instead.
      values.addIdentifyOnly("myjrebel-authentication-code", info.getMyJRebelAuthenticationCode());
      values.addIdentifyOnly("myjrebel-full-name", info.getLicenseeName());
    } else {
      values.addIdentifyOnly("organization", info.getLicenseeOrganization());
    }

    if (info.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2) {
      if (!isBlank(info.getLicenseServerVersion())) {
        values.add("license-server-version", info.getLicenseServerVersion());
      }
      if (!isBlank(info.getLicenseServerGuid())) {
        values.addIdentifyOnly("license-server-guid", info.getLicenseServerGuid());
      }
      // Reported only for license-server licenses.
      values.add("license-server.offline-seat", info.isOfflineLease());
    }
    values.add("license-type", getLicenseType(info));
    values.add("license-source", getLicenseSource(info));
    values.addIdentifyOnly("license.uid", info.getUid());
    // Validity dates are sent only for valid licenses that do not come from MyJRebel; in every
    // other case the keys are still present, with null values.
    if (info.isValid() && info.getLicenseSource() != Licensing.SDKLicenseInfo.LICENSE_SOURCE_MYJREBEL) {
      if (info.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2) {
        values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getLicenseServerLicenseValidFrom()));
        values.addIdentifyOnly("license.valid-until", toUtcTimeString(info.getLicenseServerLicenseValidUntil()));
      } else {
        values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getValidFrom()));
        // A missing end date is reported as "perpetual".
        values.addIdentifyOnly("license.valid-until", info.getValidUntil()==null? "perpetual" : toUtcTimeString(info.getValidUntil().getTimeInMillis()));
      }
    } else {
      values.addIdentifyOnly("license.valid-from", null);
      values.addIdentifyOnly("license.valid-until", null);
    }

    return values;
  }

  private ValueCollection statisticsValues() {
    ValueCollection values = new ValueCollection();
    values.add("history-length-in-days", String.valueOf(statistics.getHistoryLengthInDays()));
    values.add("redeploy-duration-seconds", String.valueOf(statistics.getRedeployLengthInSeconds()));
    // Remote syncs count toward hours saved but not toward the redeploy-count fields; for example,
    // 10 redeploys plus 2 syncs at 60 seconds each give 720 / 3600 = 0.2 hours.
    int totalRedeployCountLast30Days = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
    values.add("hours-saved-last-30-days", String.valueOf(totalRedeployCountLast30Days * statistics.getRedeployLengthInSeconds() / 3600.0f));

    int totalRedeployCountLast365Days = statistics.getRedeployCountLast365Days() + statistics.getRemoteSyncCountLast365Days();
    values.add("hours-saved-last-365-days", String.valueOf(totalRedeployCountLast365Days * statistics.getRedeployLengthInSeconds() / 3600.0f));

    values.add("redeploy-count-last-30-days", String.valueOf(statistics.getRedeployCountLast30Days()));
    values.add("redeploy-count-last-365-days", String.valueOf(statistics.getRedeployCountLast365Days()));

    long lastRedeployTime = statistics.getLastRedeployTime();
    // Non-positive times are skipped.
    if (lastRedeployTime > 0) {
      values.add("reload.latest-time", toUtcTimeString(lastRedeployTime));
    }

    String[][] usedContainers = statistics.getUsedContainers();
    // Only the first container is reported, taking index 0 of its entry as the server name and
    // index 1 as the version.
    if (usedContainers.length > 0) {
      values.add("app-server", usedContainers[0][0]);
      values.add("app-server-version", usedContainers[0][1]);
    }
    return values;
  }

  /**
   * Null-safe overload: a null calendar yields null rather than a formatted string.
   */
  public static String toUtcTimeString(Calendar calendar) {
    if (calendar == null) {
      return null;
    }
    return toUtcTimeString(calendar.getTimeInMillis());
  }

  public static String toUtcTimeString(long timeIntMsec) {
    // Second precision with no millisecond or Z suffix, unlike ReportMessage's timestamps. The
    // long is boxed, and DateFormat.format treats a Number as epoch milliseconds.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(timeIntMsec);
  }


  private void addPaasProviderValues(ValueCollection values) {
    String platformName;
    try {
      // When a security manager denies access to the property, no platform values are added.
      platformName = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException e) {
      return;
    }
    if (platformName == null) {
      return;
    }
    // Matching is by prefix, at most one platform flag is added, and unrecognised names add
    // nothing.
    if (platformName.startsWith("cloudfoundry")){
      values.add("paas.cloud-foundry", Boolean.TRUE);
    } else if (platformName.startsWith("openshift")) {
      values.add("paas.openshift", Boolean.TRUE);
    } else if (platformName.startsWith("hana")) {
      values.add("paas.hana-cloud", Boolean.TRUE);
    }
  }
}
