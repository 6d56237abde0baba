/*
 * Holds the activation dialog's user-facing text as constants and builds status sentences by
 * filling a LicensingStatus's dates and fields into those templates. Every date template reuses
 * argument 1 for the full month name, the unpadded day and the four-digit year. Every date is
 * formatted with Locale.ENGLISH, so month names stay English under any default locale. wrapHtml
 * turns plain text into a minimal HTML document for components that interpret HTML.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class Messages {

  // License confirmation

  public static final String TXT_CONFIRMATION_YOU_USING_MYJEREBEL_LICENSING =
    "You are using myJRebel licensing.";

  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED =
    "Your JRebel license expires on %1$tB %1$te, %1$tY.";

  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED =
    "Your JRebel trial ends on %1$tB %1$te, %1$tY.";

  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED =
    "Your JRebel trial ended on %1$tB %1$te, %1$tY.";

  public static final String TXT_CONFIRMATION_YOUR_OFFLINE_SEAT_EXPIRES_ON_FORMATTED =
    "Your offline seat expires on %1$tB %1$te, %1$tY.";

  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED =
    "Your JRebel license expired on %1$tB %1$te, %1$tY.";

  /**
   * %n is the platform line separator, so the email address supplied for %s lands on its own line.
   */
  public static final String TXT_CONFIRMATION_SENT_EMAIL_TO_FORMATTED =
    ("We have also sent you a confirmation at%n%s");

  // General labels.
  public static final String TXT_CHANGE_LICENSE_QUESTION =
    "Do you want to change your license?";

  public static final String TXT_CHECKING_LICENSE_STATUS =
    "Checking license status...";

  public static final String BTN_EXTEND_TRIAL =
    "Contact us";

  public static final String LBL_CONFIRMATION_JREBEL_ACTIVATED =
    "JRebel activated";

  public static final String LBL_CONFIRMATION_YOUR_TRIAL_EXPIRED =
    "JRebel Trial has ended";

  public static final String LBL_JREBEL_LICENSE_EXPIRED =
    "JRebel has expired";

  public static final String LBL_JREBEL_IS_ACTIVATED =
    "JRebel is activated";

  public static final String LBL_ACTIVATE_JREBEL_WITH_LICENSE =
    "Choose the option below to activate your JRebel license.";

  // Error messages.
  public static final String ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING =
    "Please provide your first name.";

  public static final String ERR_TRIAL_ACTIVATION_LASTNAME_MISSING =
    "Please provide your last name.";

  public static final String ERR_TRIAL_ACTIVATION_PHONE_MISSING =
    "Please provide your phone number.";

  public static final String ERR_TRIAL_ACTIVATION_COMPANY_MISSING =
    "Please specify your organization name.";

  public static final String ERR_TRIAL_ACTIVATION_EMAIL_INVALID =
    "Please provide a valid email address.";

  public static final String ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED =
    "This email has already been used for a trial license.";

  /**
   * Null input yields an empty body. Only "\n" is converted: to "<br>" when lineBreakEnabled, or
   * to a space otherwise. For example, "a\nb" with false gives "<html><body>a b</body></html>",
   * and a "\r" before the newline is kept as is.
   */
  public static String wrapHtml(String input, boolean lineBreakEnabled) {
    StringBuilder builder = new StringBuilder();
    builder.append("<html><body>");
    builder.append(input != null ? input.replace("\n", lineBreakEnabled ? "<br>" : " ") : "");
    builder.append("</body></html>");
    return builder.toString();
  }

  /**
   * Builds up to two lines. With an expiry date, the first line is either the myJRebel sentence
   * (when the license source equals 1) or the formatted expiry date, followed by "\n". Then
   * "Licensed to <name>" is added when the name is not blank. With no date and a blank name the
   * result is empty, and a date with a blank name leaves a trailing newline.
   */
  public static String getLicenseActivatedMessage(LicensingStatus licensingStatus) {
    StringBuilder builder = new StringBuilder();
    if (licensingStatus.license.getValidUntil() != null) {
      if (licensingStatus.license.getLicenseSource() == 1) {
        builder.append(TXT_CONFIRMATION_YOU_USING_MYJEREBEL_LICENSING);
      } else {
        builder.append(
          String.format(
            Locale.ENGLISH,
            TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED,
            licensingStatus.license.getValidUntil()));
      }
      builder.append("\n");
    }
    if (StringUtils.isNotBlank(licensingStatus.license.getLicenseeName())) {
      builder.append("Licensed to ").append(licensingStatus.license.getLicenseeName());
    }
    return builder.toString();
  }

  public static String getTrialActivatedMessage(LicensingStatus licensingStatus) {
    StringBuilder builder = new StringBuilder();
    builder.append(
      String.format(
        Locale.ENGLISH,
        TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED,
        licensingStatus.license.getValidUntil()));
    builder.append("\n");
    // The result spans three lines: the trial end sentence, the confirmation text, then the
    // address.
    builder.append(
      String.format(
        TXT_CONFIRMATION_SENT_EMAIL_TO_FORMATTED,
        licensingStatus.license.getEMail()));
    return builder.toString();
  }

  public static String getTrialActiveMessage(LicensingStatus licensingStatus) {
    StringBuilder builder = new StringBuilder();
    builder.append(
        String.format(
            Locale.ENGLISH,
            TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED,
            licensingStatus.license.getValidUntil()));
    return builder.toString();
  }

  /**
   * Like the other date builders, this does not check getValidUntil, so a null date makes the
   * formatter print null in each of the three date fields.
   */
  public static String getTrialExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(
      Locale.ENGLISH,
      TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED,
      licensingStatus.license.getValidUntil());
  }

  public static String getLicenseExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(
      Locale.ENGLISH,
      TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED,
      licensingStatus.license.getValidUntil());
  }

  /**
   * Returns an HTML fragment with the address in bold, not wrapped in html and body tags.
   */
  public static String getEmailAlreadyUsedMessage(String email) {
    return String.format(
      "Email <b>%s</b><br> has already been used for a JRebel Trial License.",
      email);
  }
}
