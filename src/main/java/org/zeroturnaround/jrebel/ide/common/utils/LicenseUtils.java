/*
 * Answers yes/no questions about a LicensingStatus and the local license setup by reading the
 * status's license type, validity and expiry, the client adapter's trial data and the configured
 * preferred-license value. The trial predicates compare the license type with 129. isValidNonTrial
 * and isExpiredNonTrial need a license object whose type differs from it. The preferred-license
 * checks turn any exception into false. traceLog dumps every status and license field to the trace
 * log through the private toString, and findDefaultLicenseFile looks for a license file in the
 * home folder.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.util.Calendar;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class LicenseUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseUtils.class);

  public static boolean isMissing(LicensingStatus licensingStatus) {
    // Anything that is not valid counts as missing, whatever the license type; a null status
    // throws NullPointerException.
    return !licensingStatus.isValid();
  }

  public static boolean isValidTrial(LicensingStatus licensingStatus) {
    return isTrial(licensingStatus) && licensingStatus.isValid();
  }

  public static boolean isExpiredTrial(LicensingStatus licensingStatus) {
    return isTrial(licensingStatus) && licensingStatus.isExpired();
  }

  public static boolean isValidNonTrial(LicensingStatus licensingStatus) {
    // A null license gives false before the type is read, so the type check cannot throw.
    return licensingStatus.license != null && 129 != licensingStatus.license.getLicenseType() && licensingStatus.isValid();
  }

  public static boolean isExpiredNonTrial(LicensingStatus licensingStatus) {
    return licensingStatus.license != null && 129 != licensingStatus.license.getLicenseType() && licensingStatus.isExpired();
  }

  public static boolean isTrial(LicensingStatus licensingStatus) {
    // A status without a license object is never a trial.
    return licensingStatus.license != null && 129 == licensingStatus.license.getLicenseType();
  }

  /**
   * Figure out whether a licensing status can be considered actually existing.
   */
  public static boolean isNonTrial(final LicensingStatus licensingStatus) {
    // && binds tighter than ||, so this reads as (not trial and expired-or-valid) or has
    // activation status or preferred license server; the last two make it true even when there is
    // no license at all.
    return !isTrial(licensingStatus) && (licensingStatus.isExpired() || licensingStatus.isValid()) || licensingStatus.hasActivationStatus()
        || isPreferredLicenseServer();
  }

  /**
   * @return Is there a "trial footprint" in the system? This might be not a trial license, but just a proof that trial has been used in this
   * system.
   */
  public static Boolean hasFootstepOfTrial() {
    final Boolean result = JRebelClientAdapter.getInstance().hasTrialFootstep();
    // A null answer from the adapter becomes false, so callers always get a non-null Boolean.
    return result != null ? result : false;
  }

  public static Calendar getDetectedTrialEndDate() {
    log.debug("Request for detected trial date");
    return JRebelClientAdapter.getInstance().getTrialUntil();
  }

  public static boolean isLicenseServerConnectionFailure(LicensingStatus licensingStatus) {
    return licensingStatus.isLicenseServerConnectionFailure();
  }

  /**
   * Indicates, whether user is connected to license server
   * 
   * @return Whether user chose license server as his preferred license type.
   */
  public static boolean isPreferredLicenseServer() {
    try {
      // Compares the configured preferred-license value with 1; any exception on the way yields
      // false instead of propagating.
      return 1 == JRebelConfiguration.getDefault().preferredLicense().getValue();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Indicates, whether user is connected to MyJRebel server
   * 
   * @return Whether user chose MyJRebel as his preferred license type.
   */
  public static boolean isPreferredMyJRebel() {
    try {
      // Same lookup compared with 2; exceptions again give false.
      return 2 == JRebelConfiguration.getDefault().preferredLicense().getValue();
    } catch (Exception e) {
      return false;
    }
  }

  public static void traceLog(LicensingStatus licensingStatus) {
    log.trace(toString(licensingStatus));
  }

  private static String toString(LicensingStatus licensingStatus) {
    StringBuilder message = new StringBuilder();

    // A null status is logged as a marker line instead of throwing.
    if (licensingStatus == null) {
      message.append("Null licensingStatus");
    } else {
      message.append("\n");
      message.append("\nLicensingStatus: ").append(licensingStatus);
      message.append("\nLicensingStatus valid: ").append(licensingStatus.isValid());
      message.append("\nLicensingStatus expired: ").append(licensingStatus.isExpired());
      // The error field is printed only when hasError reports one.
      if (licensingStatus.hasError()) {
        message.append("\nLicensingStatus error: ").append(licensingStatus.error);
      }
      if (licensingStatus.license != null) {
        message.append("\nlicense: ").append(licensingStatus.license);
        message.append("\nlicense valid: ").append(licensingStatus.license.isValid());
        message.append("\nlicense type: ").append(licensingStatus.license.getLicenseType());
        message.append("\nlicense source: ").append(licensingStatus.license.getLicenseSource());
        // Looks up a readable name for the source number in Licensing.SDKLicenseInfo.LICENSES.
        message.append("\nlicense source name: ").append(Licensing.SDKLicenseInfo.LICENSES[licensingStatus.license.getLicenseSource()]);
        message.append("\nlicense validFrom: ").append(licensingStatus.license.getValidFrom());
        message.append("\nlicense validUntil: ").append(licensingStatus.license.getValidUntil());
        message.append("\nlicense email: ").append(licensingStatus.license.getEMail());
        message.append("\nlicense guid: ").append(licensingStatus.license.getGuid());
        message.append("\nlicense licensee: ").append(licensingStatus.license.getLicenseeName());
        message.append("\nlicense organization: ").append(licensingStatus.license.getLicenseeOrganization());
        message.append("\nlicense orderId: ").append(licensingStatus.license.getOrderId());
        message.append("\nlicense file: ").append(licensingStatus.license.getLicenseFile());
        message.append("\nlicense location: ").append(licensingStatus.license.getLicenseLocation());
        message.append("\nlicense uid: ").append(licensingStatus.license.getUid());
        message.append("\nlicense error: ").append(licensingStatus.license.getErrorMessage());
      }
      message.append("\nactivationStatus: ").append(licensingStatus.activationStatus);
      message.append("\n");
    }
    return message.toString();
  }

  @Nullable
  public static File findDefaultLicenseFile() {
    // Stays null unless the folder from JRebelCommon.getUserHomeDir is a directory holding a
    // regular file named jrebel.lic.
    File result = null;
    File folder = JRebelCommon.getUserHomeDir();
    if (folder.isDirectory()) {
      final File defaultLicenseFile = new File(folder, "jrebel.lic");
      if (defaultLicenseFile.isFile()) {
        result = defaultLicenseFile;
      }
    }
    return result;
  }

}
