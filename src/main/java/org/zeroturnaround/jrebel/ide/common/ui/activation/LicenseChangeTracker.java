/*
 * Compares a licensing status captured at construction with a later one and records which of three
 * transitions happened. An expired license that became valid counts as a renewal. An invalid
 * status that became valid counts as trial activation or first-time activation, depending on the
 * license type. Call compareToInitialLicenseStatus before reading the flags.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class LicenseChangeTracker {

  private boolean trialActivated;
  private boolean licenseActivatedForFirstTime;
  private boolean licenseRenewed;

  private final LicensingStatus initialStatus;

  public LicenseChangeTracker(LicensingStatus initialStatus) {
    this.initialStatus = initialStatus;
  }

  /**
   * Clears all flags first, so results reflect only the latest comparison. If the initial status
   * had an expired license, only renewal is checked and the method returns. Otherwise at most one
   * activation flag is set, chosen by license type.
   */
  public void compareToInitialLicenseStatus(LicensingStatus newLicense) {
    reset();
    if (initialStatus.license != null) {
      if (initialStatus.isExpired()) {
        if (newLicense.isValid()) {
          JRebelClientAdapter.getInstance().trace(" ********* setting licenseRenewed to true");
          licenseRenewed = true;
        }
        return;
      }
    }
    if (!initialStatus.isValid() && newLicense.isValid()) {
      // 129 is the trial license type
      if (129 == newLicense.license.getLicenseType()) {
        JRebelClientAdapter.getInstance().trace(" ********* setting trialActivated to true");
        trialActivated = true;
      }
      if (129 != newLicense.license.getLicenseType()) {
        JRebelClientAdapter.getInstance().trace(" ********* setting licenseActivatedForFirstTime to true");
        licenseActivatedForFirstTime = true;
      }
    }
  }

  private void reset() {
    trialActivated = false;
    licenseActivatedForFirstTime = false;
    licenseRenewed = false;
  }

  public boolean isTrialActivated() {
    return trialActivated;
  }

  public boolean isLicenseActivatedForFirstTime() {
    return licenseActivatedForFirstTime;
  }

  public boolean isLicenseRenewed() {
    return licenseRenewed;
  }
}
