/*
 * String constants that notification messages use as link targets in place of URLs.
 * RemotingNotifier, for example, passes them to HtmlUtils.link, so clicking the link sends the
 * constant's value rather than opening a web page.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Contains commands that are used in notifications
 */
public class Command {

  // Actual commands
  public static final String OPEN_ADVANCED_SETTINGS_PAGE = "openAdvancedPage";
  public static final String OPEN_REMOTING_SERVERS_PAGE = "openRemotingServers";
  public static final String OPEN_REMOTING_SERVERS_LIST = "openRemotingServersList";
  public static final String OPEN_LICENSE_ACTIVATION = "openLicenseActivation";
  public static final String OPEN_LICENSE_ACTIVATION_ENTER_LICENSE = "openLicenseActivationEnterLicense";
  /**
   * Unlike its neighbours, this value starts with '#' and is not camel case, so anything matching
   * these strings has to compare it exactly as written.
   */
  public static final String OPEN_STARTUP_SETTINGS_PAGE = "#options";
  public static final String OPEN_JREBEL_CONSOLE = "openJRebelConsole";

  public static final String OPEN_UPDATE_PAGE_RELEASE = "openUpdatePageRelease";
  public static final String OPEN_UPDATE_PAGE_NIGHTLY = "openUpdatePageNightly";

  public static final String OPEN_SUPPORT_DIALOG = "openSupportDialog";
  public static final String DISMISS_SUPPORT_DIALOG_ONBOARDING = "dismissSupportDialogOnboarding";

  public static final String OPEN_JR7_UPGRADE_LINK = "openJR7UpgradeLink";
  public static final String CLOSE_NOTIFICATION = "closeNotification";
  public static final String DISMISS_JR7_UPGRADE_NOTIFICATION = "dismissJR7UpgradeNotification";

}
