/*
 * Defines the licensing provider contract: methods that read and activate a license and move it
 * between online and offline use, an exception type that carries a numeric fault code with
 * user-facing text, and a read-only view of license data. ActivationException turns a fault code
 * into text when no message is given. For codes with no text of their own, it checks the attached
 * license info to tell an expired evaluation apart from a generic error. ExpiredLicenseException
 * reuses that path and then overrides the fault code. The SDKLicenseInfo source and type constants
 * are what other code compares getLicenseSource and getLicenseType against.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * License handling provider interface.
 */
public interface Licensing {
  static final int API_CODE_OK = 0;
  static final int API_CODE_GENERAL_EXCEPTION = 1;
  static final int API_CODE_LICENSING_EXCEPTION = 2;

  /**
   * Failures arrive as ActivationException, whose getFaultCode tells the causes apart.
   */
  public SDKLicenseInfo getCurrentLicense() throws ActivationException;

  /**
   * Both activation paths may throw ExpiredLicenseException, a subtype of ActivationException, so
   * a catch for the subtype must come before one for ActivationException.
   */
  public SDKLicenseInfo activateFromKey(String key, String keyLocation) throws ActivationException, ExpiredLicenseException;

  public SDKLicenseInfo activateFromFile(File file) throws ActivationException, ExpiredLicenseException;

  public void goOnline() throws ActivationException;

  public void goOffline(int days) throws ActivationException;

  /**
   * The result can be passed straight to ActivationException.isManagedLicensePendingException,
   * which treats null as not pending.
   */
  public ActivationException getPendingStatus();

  public void wasEvalHere() throws ActivationException;

  public void getTrialEnd() throws ActivationException;

  public String getGuid();

  void checkLicenseServerAvailability();

  /**
   * Checked exception for licensing failures; every constructor ends in the four-argument one,
   * which fixes the detail message once.
   */
  public static class ActivationException extends Exception {
    private static final long serialVersionUID = 642L;

    /**
     * Fault codes run from 1 to 25; translateFaultCode has its own text for all but
     * REBEL_CLIENT_NEW and OFFLINE_LEASES_FORBIDDEN, which fall to its default branch.
     */
    public static final int TEMP_FILE_WRITE = 1;
    public static final int LICENSE_FILE_WRITE = 2;
    public static final int INVALID_LICENSE = 3;
    public static final int PROPERTIES_FILE_WRITE = 4;
    public static final int LS_CONNECT_FAILURE = 5;
    public static final int LS_NOT_CONFIGURED = 6;
    public static final int INVALID_KEY_STRING = 7;
    public static final int MYJREBEL_CONNECTION_ERROR = 8;
    public static final int LICENSE_EXPIRED = 9;
    public static final int MYJREBEL_LIMIT_EXCEEDED = 10;
    public static final int FILE_DOES_NOT_EXIST = 11;
    public static final int REBEL_CLIENT_PENDING = 12;
    public static final int REBEL_CLIENT_CONFIRMED = 13;
    public static final int REBEL_CLIENT_TIMED_OUT = 14;
    public static final int CONFIRMATION_EMAIL_FAILED = 15;
    public static final int REBEL_CLIENT_ACTIVATED = 16;
    public static final int REBEL_CLIENT_NEW = 17;
    public static final int TRIAL_LICENSE_EXPIRED = 18;
    public static final int TRIAL_RECORD_FOUND = 19;
    public static final int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;
    public static final int LS_OFFLINE_SEAT_EXISTS = 21;
    public static final int LS_ACTIVATION_WITHIN_LIMIT = 22;
    public static final int REBEL_USER_BLOCKED = 23;
    public static final int MYJREBEL_PARTIAL_REGISTRATION = 24;
    public static final int OFFLINE_LEASES_FORBIDDEN = 25;

    /**
     * Protected and non-final so a subclass can replace the code after super() has run, as
     * ExpiredLicenseException does.
     */
    protected int faultCode;
    protected SDKLicenseInfo licenseInfo;
    /**
     * Never null after construction: a missing message is replaced by one wrapping the detail
     * text.
     */
    private final LicensingMessage message;

    public ActivationException(SDKLicenseInfo licenseInfo) {
      // Reads the message from licenseInfo, so licenseInfo must not be null; the fault code is
      // INVALID_LICENSE, so a null or blank message there makes the detail text "Invalid
      // license.".
      this(INVALID_LICENSE, null, licenseInfo.getErrorMessage(), licenseInfo);
    }

    public ActivationException(int faultCode, Throwable reason) {
      this(faultCode, reason, null);
    }

    public ActivationException(int faultCode, Throwable reason, LicensingMessage message) {
      this(faultCode, reason, message, null);
    }

    public ActivationException(int faultCode, Throwable reason, LicensingMessage message, SDKLicenseInfo licenseInfo) {
      // The detail message is worked out by the static helper, because no instance field is set
      // yet while super() runs.
      super(getMessage(message, faultCode, licenseInfo), reason);
      this.faultCode = faultCode;
      this.licenseInfo = licenseInfo;
      // The no-argument getMessage() here is Throwable's, returning the text passed to super(). A
      // blank but non-null message is kept unchanged, so getErrorText can then be blank while
      // getMessage() holds the translated fault text.
      this.message = (message == null) ? new LicensingMessage(getMessage()) : message;
    }

    public LicensingMessage getErrorMessage() {
      return message;
    }

    public String getErrorText() {
      return message.getText();
    }

    /**
     * A supplied message wins unless it is null or blank; otherwise the fault code is translated,
     * e.g. code 5 with no message gives "Error connecting to License Server.".
     */
    private static String getMessage(LicensingMessage message, int faultCode, SDKLicenseInfo licenseInfo) {
      return (message == null || message.isBlank()) ? translateFaultCode(faultCode, licenseInfo) : message.getText();
    }

    public int getFaultCode() {
      return faultCode;
    }

    public SDKLicenseInfo getLicenseInfo() {
      return licenseInfo;
    }

    /**
     * Null-safe wrapper, so the result of getPendingStatus can be checked without a guard.
     */
    public static boolean isManagedLicensePendingException(ActivationException e) {
      if (e == null) {
        return false;
      }
      return isManagedLicensePendingCode(e.getFaultCode());
    }

    /**
     * Only four codes count as pending; CONFIRMATION_EMAIL_FAILED (15) and REBEL_CLIENT_NEW (17),
     * which sit between them numerically, return false.
     */
    public static boolean isManagedLicensePendingCode(int code) {
      switch (code) {
      case REBEL_CLIENT_PENDING:
      case REBEL_CLIENT_CONFIRMED:
      case REBEL_CLIENT_TIMED_OUT:
      case REBEL_CLIENT_ACTIVATED:
        return true;
      }
      return false;
    }

    public static boolean isWithinPreviousActivationLimit(ActivationException ae) {
      // Unlike isManagedLicensePendingException this dereferences its argument, so ae must not be
      // null.
      return ae.getFaultCode() == LS_ACTIVATION_WITHIN_LIMIT;
    }

    /**
     * Maps each fault code to fixed text; licenseInfo is read only in the default branch and may
     * be null there.
     */
    private static String translateFaultCode(int code, SDKLicenseInfo licenseInfo) {
      switch (code) {
      case LS_ACTIVATION_WITHIN_LIMIT:
        return "Activation failed. Previous activation less than 1h ago.";
      case LS_CONNECT_FAILURE:
        return "Error connecting to License Server.";
      case LS_CONNECT_FAILURE_GO_ONLINE_FAILED:
        return "Failed to contact License Server."
            + " Offline seat not removed."
            + " Refer to License Server manual for"
            + " <a href=\"http://manuals.vendor.example/license-server/jrebel-configuration.html#delete-offline\">"
            + "forced offline seat deletion</a>.";
      case MYJREBEL_CONNECTION_ERROR:
        return "Unable to connect to myJRebel.";
      case MYJREBEL_LIMIT_EXCEEDED:
        return "The myJRebel license has been activated too many times, please contact support.";
      case INVALID_KEY_STRING:
        return "Invalid license code.";
      case INVALID_LICENSE:
        return "Invalid license.";
      case LICENSE_FILE_WRITE:
        return "Error saving license file.";
      case TEMP_FILE_WRITE:
        return "Error saving temporary file.";
      case PROPERTIES_FILE_WRITE:
        return "Activation failed: jrebel.properties not writable.";
      case FILE_DOES_NOT_EXIST:
        return "The provided License file does not exist or is unreadable.";
      case REBEL_CLIENT_TIMED_OUT:
        return "Activation expired. Please re-activate JRebel.";
      case REBEL_CLIENT_CONFIRMED:
        return "License activated successfully.";
      case REBEL_CLIENT_PENDING:
        return "Validation link sent to email provided. Click it to activate.";
      case REBEL_CLIENT_ACTIVATED:
        return "Email confirmed. You can now activate JRebel.";
      case CONFIRMATION_EMAIL_FAILED:
        return "Sending validation email failed. Contact License Server administrator.";
      case LS_NOT_CONFIGURED:
        return "License Server not configured?";
      case LICENSE_EXPIRED:
        return "The license has expired.";
      case REBEL_USER_BLOCKED:
        return "User blocked. Contact License Server administrator.";
      case LS_OFFLINE_SEAT_EXISTS:
        return "Cannot reactivate JRebel with an active offline seat. Deactivate offline seat (go online) to return it to the License Server.";
      case MYJREBEL_PARTIAL_REGISTRATION:
        return "Please complete the registration process at my.vendor.example.";
      case TRIAL_LICENSE_EXPIRED:
        return "The trial license has expired.";
      case TRIAL_RECORD_FOUND:
        return "Found trial license footstep.";

      default:
        // An evaluation license whose validUntil is before the current time gets the trial-used-up
        // text. getValidUntil is called only for evaluation licenses and must then be non-null. In
        // every other case the unmatched code is echoed, e.g. 25 gives "An internal license
        // error(25) occurred".
        if (licenseInfo != null && licenseInfo.getLicenseType() == SDKLicenseInfo.LICENSE_TYPE_EVALUATION
            && licenseInfo.getValidUntil().before(Calendar.getInstance())) {
          return "You have already used up your 14-day JRebel trial period. " +
              "\nTo extend the period, please contact sales@vendor.example";
        } else {
          return "An internal license error(" + code + ") occurred";
        }

      }
    }
  }

  /**
   * Special version of the {@link ActivationException} indicating the license has been expired.
   */
  public static class ExpiredLicenseException extends ActivationException {
    private static final long serialVersionUID = 642L;

    /**
     * super(licenseInfo) builds the detail message under INVALID_LICENSE, so it comes from
     * licenseInfo's error message or, if that is null or blank, "Invalid license."; licenseInfo
     * must be non-null.
     */
    public ExpiredLicenseException(SDKLicenseInfo licenseInfo) {
      super(licenseInfo);
      // The code is overwritten only after the message is fixed, so getFaultCode returns
      // LICENSE_EXPIRED while the message text is not the LICENSE_EXPIRED translation.
      faultCode = LICENSE_EXPIRED;
    }
  }

  /**
   * Interface representing unified view on the license.
   *
   */
  public interface SDKLicenseInfo extends Serializable {

    /**
     * Nothing found by any licensing method.
     */
    public static final int LICENSE_SOURCE_NONE = 0;

    public static final int LICENSE_SOURCE_MYJREBEL = 1;

    /**
     * No source constant uses 2, so LICENSES[2] is null; index LICENSES only by these constants,
     * e.g. LICENSES[LICENSE_SOURCE_LSERVER2] is the fourth entry.
     */
    public static final int LICENSE_SOURCE_LSERVER2 = 3;

    /**
     * Returned, when there is a static license file used.
     */
    public static final int LICENSE_SOURCE_FILE = 4;

    /**
     * Names of the licence sources, indexed by source.
     */
    public static final String[] LICENSES = { "none", "myJRebel", null, "License Server", "license file" };

    /**
     * JRebel didn't find any license.
     */
    public static final int LICENSE_TYPE_UNLICENSED = 128;
    /**
     * The JRebel evaluation license.
     */
    public static final int LICENSE_TYPE_EVALUATION = 129;
    /**
     * License types occupy 128 to 136, apart from the source codes 0 to 4, so a type value never
     * equals a source value.
     */
    public static final int LICENSE_TYPE_PERSONAL = 130;
    public static final int LICENSE_TYPE_BASE = 131;
    public static final int LICENSE_TYPE_ENTERPRISE = 132;
    public static final int LICENSE_TYPE_FLOATING = 133;
    public static final int LICENSE_TYPE_DEDICATED = 134;
    public static final int LICENSE_TYPE_FULL = 135;
    /**
     * A managed license of some sort, comes from a License Server.
     */
    public static final int LICENSE_TYPE_MANAGED = 136;

    /**
     * Was not set. This is the default whenever the type is unknown.
     */
    public static final int LS_TOKEN_TYPE_UNSPECIFIED = -1;

    /**
     * type LS seat of 'Floating' type
     */
    public static final int LS_TOKEN_TYPE_FLOATING = 0;

    /**
     * type LS seat of managed type.
     */
    public static final int LS_TOKEN_TYPE_MANAGED = 1;


    // methods to check license status/type
    public int getLicenseSource();

    /**
     * Returns one of the LICENSE_TYPE values; translateFaultCode and MessageType compare it with
     * LICENSE_TYPE_EVALUATION to single out trial licenses.
     */
    public int getLicenseType();

    public boolean isValid();

    public Calendar getValidFrom();

    public Calendar getValidUntil();

    // methods to get licensee info
    public String getLicenseeName();

    public String getFirstName();

    public String getLastName();

    public String getLicenseeOrganization();

    public String getAdditionalInfo();

    public String getEMail();

    // methods to get the source of the license
    public boolean isOfflineLease();

    /**
     * @return URI of online source (maybe null, when the license comes from file)
     */
    public URI getLicenseLocation();

    /**
     * @return license file, maybe null, when license came from online or file not provided.
     */
    public File getLicenseFile();

    /**
     * @return error message provided.
     */
    public LicensingMessage getErrorMessage();

    public String getUid();

    public String getGuid();

    public String getOrderId();

    /**
     * Type of a managed LS license (floating vs managed).
     */
    public int getLsTokenType();

    public String getExtra(String key);

    public void setExtra(Properties params);

    public void setExtra(String key, String val);

    public boolean areSeatsUnlimited();
    /**
     * @return number of "seats" in a company license.
     */
    public int getNumberOfSeats();

    /**
     * MessageType passes this string to LicenceType.valueOf, so it must equal a LicenceType
     * constant name exactly or Enum.valueOf throws IllegalArgumentException.
     */
    public String getTypeAsString();

    public String getSourceAsString();

    public String getIde();

    public boolean isLicenseSourceRemoting();

    public String getActivationTimestamp();

    public String getMyJRebelAuthenticationCode();

    public String getLicenseServerVersion();

    public String getLicenseServerGuid();

    public List<String> getZeroIds();

    public String getLicenseServerSeatPoolType();

    public boolean isLicenseServerIsEvaluationLicense();

    public Calendar getLicenseServerLicenseValidFrom();

    public Calendar getLicenseServerLicenseValidUntil();

  }
}
