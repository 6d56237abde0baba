package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * What the client knows of the licence: the licence view (may be null), an error text, or the state
 * of a pending licence-server activation. Validity comes from the licence view only. Two statuses
 * are equal when all their values are.
 */
public class LicensingStatus {

  public final SDKLicenseInfo license;
  public final String error;
  public final ActivationStatus activationStatus;
  private final int faultCode;
  private final boolean loading;

  private LicensingStatus(SDKLicenseInfo license, String error, ActivationStatus activationStatus, int faultCode, boolean loading) {
    this.license = license;
    this.error = error;
    this.activationStatus = activationStatus;
    this.faultCode = faultCode;
    this.loading = loading;
  }

  public LicensingStatus(SDKLicenseInfo license) {
    this(license, (String) null);
  }

  public LicensingStatus(SDKLicenseInfo license, String error) {
    this(license, error, null, 0, false);
  }

  public LicensingStatus(SDKLicenseInfo license, LicensingMessage error) {
    this(license, error == null ? null : error.getText());
  }

  public LicensingStatus(SDKLicenseInfo license, ActivationStatus activationStatus) {
    this(license, null, activationStatus, 0, false);
  }

  /** The fault codes of a pending licence-server activation become its activation status. */
  public LicensingStatus(Licensing.ActivationException e) {
    this(e.getLicenseInfo(), pending(e.getFaultCode()) ? null : e.getErrorText(),
        pending(e.getFaultCode()) ? new ActivationStatus(e.getFaultCode(), e.getErrorMessage()) : null, e.getFaultCode(), false);
  }

  /** The left side is an error text, the right side a licence. */
  public LicensingStatus(Either<String, SDKLicenseInfo> result) {
    this(result.getRight(), result.getLeft());
  }

  public static LicensingStatus createInitialLoadingStatus() {
    return new LicensingStatus(null, "Checking license status...", null, 0, true);
  }

  private static boolean pending(int faultCode) {
    return Licensing.ActivationException.isManagedLicensePendingCode(faultCode)
        || faultCode == Licensing.ActivationException.CONFIRMATION_EMAIL_FAILED;
  }

  public boolean isValid() {
    return license != null && license.isValid();
  }

  /** An invalid licence whose end date has passed. */
  public boolean isExpired() {
    return license != null && !license.isValid() && license.getValidUntil() != null
        && license.getValidUntil().before(Calendar.getInstance());
  }

  public boolean hasError() {
    return error != null;
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  public boolean hasLicense() {
    return hasValidLicenseType();
  }

  /** The licence server could not be reached. */
  public boolean isLicenseServerConnectionFailure() {
    return faultCode == Licensing.ActivationException.LS_CONNECT_FAILURE;
  }

  /** A licence of a known type, valid or not. */
  public boolean hasValidLicenseType() {
    return license != null && license.getLicenseType() > SDKLicenseInfo.LICENSE_TYPE_UNLICENSED
        && license.getLicenseType() <= SDKLicenseInfo.LICENSE_TYPE_MANAGED;
  }

  public boolean hasServerLicense() {
    return license != null && license.getLicenseSource() == SDKLicenseInfo.LICENSE_SOURCE_LSERVER2;
  }

  public boolean isEvaluation() {
    return license != null && (license.getLicenseType() == SDKLicenseInfo.LICENSE_TYPE_EVALUATION
        || hasServerLicense() && license.isLicenseServerIsEvaluationLicense());
  }

  @Override
  public boolean equals(Object o) {
    return EqualsBuilder.reflectionEquals(this, o);
  }

  @Override
  public int hashCode() {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }
}
