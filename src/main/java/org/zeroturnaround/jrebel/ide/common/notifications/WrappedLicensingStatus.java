/*
 * Adapts a LicensingStatus for the notifier. Most methods pass straight through. The start and end
 * dates come from the license-server fields when the status has a server license, and from the
 * license's own fields otherwise. An end date that is null means the license has no expiration,
 * and the notifier then neither schedules nor shows anything.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Calendar;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class WrappedLicensingStatus {

  final LicensingStatus licenseStatus;

  WrappedLicensingStatus(LicensingStatus orig) {
    this.licenseStatus = orig;
  }

  boolean hasValidLicenseType() {
    return licenseStatus.hasValidLicenseType();
  }

  public boolean isValid() {
    return licenseStatus.isValid();
  }

  Calendar getLicenseEndDate() {
    return licenseStatus.hasServerLicense()
        ? licenseStatus.license.getLicenseServerLicenseValidUntil()
            : licenseStatus.license.getValidUntil();
  }

  Calendar getLicenseStartDate() {
    return licenseStatus.hasServerLicense()
        ? licenseStatus.license.getLicenseServerLicenseValidFrom()
            : licenseStatus.license.getValidFrom();
  }

  /**
   * The same server-or-local choice as getLicenseEndDate decides which date is tested.
   */
  boolean licenseHasExpirationDate() {
    return getLicenseEndDate() != null;
  }

  public boolean hasServerLicense() {
    return licenseStatus.hasServerLicense();
  }

  public boolean isEvaluation() {
    return licenseStatus.isEvaluation();
  }
}
