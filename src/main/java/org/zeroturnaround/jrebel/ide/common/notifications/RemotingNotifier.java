/*
 * Static helpers that post remoting notifications through the UserNotifications builder. Most go
 * through createNotification, which sends a one-time short notification in the REMOTING area with
 * an HTML message and an optional type. The welcome-to-remote2 notice is different: it is
 * recurring, sits in the LICENSING area and is gated by a per-product boolean preference.
 * shouldShowWelcomeToRemote2Notification writes that preference, and
 * WelcomeToRemote2NotificationCondition reads it.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;

public class RemotingNotifier {
  protected static final String CLICKED_REMOTE_SECURITY = "promotion.remote-security.clicked";

  public enum Product {
    ECLIPSE("eclipse"),
    INTELLIJ("intellij");

    /**
     * Name used in the URL parameter.
     */
    private final String welcomeRemote2UrlParam;

    final String clickedWelcomeRemote2;

    Product(String name) {
      // For ECLIPSE this gives "promotion.eclipse-welcome-remote2", and the preference key below
      // becomes "promotion.eclipse-welcome-remote2.clicked".
      welcomeRemote2UrlParam = String.format("promotion.%s-welcome-remote2", name);
      clickedWelcomeRemote2 = welcomeRemote2UrlParam + ".clicked";
    }

  }

  public static void showWelcomeToRemote2Notification(boolean hasRemotingProjects, Product product) {
    if (shouldShowWelcomeToRemote2Notification(hasRemotingProjects, Watcher.getLastLicensingStatus(), product)) {
      final String title;
      final String message;
      // Each product gets its own wording and guide link, and both append the product's URL
      // parameter as the query string.
      if (Product.ECLIPSE.equals(product)) {
        title = "Remote server support upgraded";
        message = "JRebel remote server feature has been revised and updated. Please refer to the"
            + " <a href=\"http://www.vendor.example/software/jrebel/learn/remote-migration/?"
            + product.welcomeRemote2UrlParam
            + "\">migration guide</a>"
            + " for details and configuration instructions.";
      }
      else if (Product.INTELLIJ.equals(product)) {
        title = "JRebel remote servers updated";
        message = "JRebel remote server feature has been revised and updated. We have automatically migrated your "
          + "remote server settings.<br><br>"
          + "<a href=\"http://vendor.example/software/jrebel/learn/remote-migration-intellij/?"
          + product.welcomeRemote2UrlParam + "\">"
          + "More information (do not show this again).</a>";
      }
      else {
        // Reached only for a Product constant other than these two; a null product already fails
        // inside shouldShowWelcomeToRemote2Notification when it reads the preference key.
        throw new IllegalArgumentException("invalid product");
      }
      UserNotifications.getInstance()
          .startNotification(Repeat.RECURRING, Area.LICENSING, Level.INFO)
          .setMessage(new HtmlMessageProducer(title, message)).immediate()
          .setUnavoidable(new WelcomeToRemote2NotificationCondition(product.clickedWelcomeRemote2))
          .send();
    }
  }

  protected static boolean shouldShowWelcomeToRemote2Notification(boolean hasRemotingProjects,
      LicensingStatus licensingStatus, Product product) {
    // The preference defaults to false, meaning not yet clicked.
    final BooleanPreference notificationClicked = PreferencesWrapper.getInstance().getBooleanPref(product.clickedWelcomeRemote2, false);
    boolean result = !notificationClicked.getValue()
        && hasRemotingProjects
        && licensingStatus != null
        && (licensingStatus.hasValidLicenseType() || licensingStatus.isLicenseServerConnectionFailure());
    // property clickedRemote2 depends on result
    notificationClicked.setValue(!result);
    
    return result;
  }

  private static class WelcomeToRemote2NotificationCondition implements UserNotificationCondition {

    private final String preferenceName;

    public WelcomeToRemote2NotificationCondition(String preferenceName) {
      this.preferenceName = preferenceName;
    }

    @Override
    public boolean isNotificationValid(UserNotifications source, Notification notification) {
        /**
         * Check notification only when it's still to be displayed.
         */
        return !PreferencesWrapper.getInstance().getBooleanPref(preferenceName, false).getValue();
    }
  }

  public static void showRemoteServerDuplicateDeploymentDetected(String server, List<String> projects) {
    StringBuilder sb = new StringBuilder();
    sb.append("Multiple deployments on remote server ")
      .append(server)
      .append(" have identical remote module IDs in rebel-remote.xml. Server rejected updates for module(s) ")
      .append(StringUtils.join(projects, ", "))
      .append(".");
    createSingleErrorNotification("Duplicate deployments on server!", sb.toString());
  }

  /**
   * Creates an info level notification that occurs only once.
   */
  public static void createSingleSuccessNotification(String title, String message) {
    // The two-argument variants pass a null type.
    createNotification(title, message, Level.INFO, null);
  }

  public static void createSingleSuccessNotification(String title, String message, NotificationType type) {
    createNotification(title, message, Level.INFO, type);
  }

  /**
   * Creates a warning level notification that occurs only once.
   */
  public static void createSingleWarningNotification(String title, String message) {
    createNotification(title, message, Level.WARNING, null);
  }

  public static void createSingleWarningNotification(String title, String message, NotificationType type) {
    createNotification(title, message, Level.WARNING, type);
  }

  /**
   * Creates an error level notification that occurs only once.
   */
  public static void createSingleErrorNotification(String title, String message) {
    createNotification(title, message, Level.ERROR, null);
  }

  public static void createSingleErrorNotification(String title, String message, NotificationType type) {
    createNotification(title, message, Level.ERROR, type);
  }

  /**
   * Creates a short notification that occurs only once with given title, message, level and notification
   * type.
   */
  private static void createNotification(@NotNull String title, @NotNull String message,
      @NotNull Level level, @Nullable NotificationType type) {
    HtmlMessageProducer notificationMessage = new HtmlMessageProducer(title, message);

    // Repeat.ONCE and asShortNotification apply to every notification sent through the public
    // create helpers.
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.REMOTING, level)
        .setMessage(notificationMessage)
        .setType(type)
        .asShortNotification()
        .send();
  }

  /**
   * Creates a notification that 'No remote servers are configured'.
   */
  public static void showNoRemoteServersConfiguredNotification() {
    // The command string is the link target, so clicking opens the remote servers page rather than
    // a web address.
    String message = HtmlUtils.link(Command.OPEN_REMOTING_SERVERS_PAGE, "Add remote server now.");
    createSingleWarningNotification("No remote servers configured", message);
  }

  /**
   * Creates a notification that 'No active remote servers'.
   */
  public static void showNoRemoteServersActivatedNotification() {
    String message = HtmlUtils.link(Command.OPEN_REMOTING_SERVERS_LIST, "Activate a remote server now.");
    createSingleWarningNotification("No active remote servers", message);
  }

  /**
   * Creates a notification that 'Server Support for ... has been enabled.'.
   *
   * @param projectName the name of the project for which the support was enabled
   */
  public static void showRemoteServerSupportEnabledNotification(@NotNull String projectName) {
    String title = "Remote server support enabled for " + projectName;
    NotificationType notificationType = NotificationType.REMOTING_ENABLED_ON_PROJECT;
    String message = "Start the remote server with -Drebel.remoting_plugin=true and deploy the project.<br><br>"
        + HtmlUtils.link(notificationType.command, "Don't show this again");
    createNotification(title, message, Level.INFO, notificationType);
  }

  public static void showRemoteServerOutOfDateError(String remoteServerURL) {
    // remoteServerURL is inserted into the HTML message unescaped.
    createSingleErrorNotification(
        "JRebel agent on remote server out of date!",
        "The JRebel agent on " + remoteServerURL + " is not compatible with your IDE plugin." +
            " Upgrade to the latest JRebel version on the remote server.");
  }
  
  public static void showNoLicenseError() {
    // Error level and one-time, like the other single notifications.
    createSingleErrorNotification("No license found", "Activate JRebel to synchronize.");
  }

}
