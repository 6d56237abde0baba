/*
 * Starts the client as an IDE plug-in would, with notifications printed to stdout, then opens the
 * screen named by the first argument. main runs the inherited start-up and initialises the
 * licence, expiry and offline-lease notifiers. It then waits for the notification server's URL,
 * opens the chosen screen and blocks for good so background work and windows keep running. The
 * overrides supply the host parts: the client adapter, a storage kept in the client's preferences,
 * no JVM cache, and a renderer that reduces each notification's HTML to one line.
 */
package org.zeroturnaround.jrebel.ide.example;

import com.talnolio.config.gui.activation.ActivationDialog;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseExpiringNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;
import org.zeroturnaround.jrebel.ide.common.notifications.OfflineLeaseNotification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate;

/**
 * The smallest host of the library: what an IDE plug-in does at start-up, with notifications
 * printed to stdout instead of shown in an IDE. The optional first argument names a screen to open.
 */
public class ExampleIde extends CommonStartup {

  public static void main(String[] args) throws Exception {
    new ExampleIde().start();
    LicenseNotifier.init(IDEContextType.STANDALONE, JRebelLicensing::getInstance, getLicenseChangeListeners());
    new LicenseExpiringNotifier().init();
    OfflineLeaseNotification.init();

    NotificationServer server = NotificationServer.getInstance();
    server.start();
    // Polls every 100 ms until the server has published its URL, with no time limit.
    while (server.getNotificationUrl() == null) {
      Thread.sleep(100);
    }
    System.out.println("Notification server: " + server.getNotificationUrl());

    String screen = args.length > 0 ? args[0] : "";
    switch (screen) {
      case "":
        break;
      // The remaining arguments go to the dialog: support send text mail becomes openSupport(send,
      // text, mail).
      case "support": ExampleSupportAndSurvey.openSupport(Arrays.copyOfRange(args, 1, args.length)); break;
      case "nps": ExampleSupportAndSurvey.initSurvey(); break;
      case "license": ExampleLicensePanels.open(); break;
      case "stats": MetricsStatisticsProvider.getInstance().writeStartup(false); IdeMetricsInstance.getInstance().sendStatsMessage(); break;
      // The installed version comes from the second argument, or is 1.0.0 when there is none.
      case "update": JRebelPluginUpdate.startNewVersionCheck(new JRebelPluginUpdate.IdeInstallationDTO(JRebelPluginUpdate.Platform.IDEA,
          "2024.1", "example-ide", "1.0", new Version(args.length > 1 ? args[1] : "1.0.0"))); break;
      default:
        System.out.println("Unknown screen: " + screen);
    }
    // A thread joining itself waits until it is interrupted, so main never returns on its own.
    Thread.currentThread().join();
  }

  @Override
  protected void initJRebelClientAdapter() {
    ActivationDialog.installClientAdapter();
  }

  /**
   * The IDE's storage is kept in the client's preferences under "example-ide.".
   */
  @NotNull
  @Override
  protected IdeInstance createAndGetIdeInstance() {
    final IdeStorage storage = new IdeStorage() {
      private Preferences prefs() {
        return PreferencesWrapper.getInstance().getPrefs();
      }

      @Override
      public String getString(String key) {
        // Keys are prefixed, so getString("foo") reads example-ide.foo from the preferences.
        return prefs().get("example-ide." + key);
      }

      @Override
      public void setString(String key, String value) {
        prefs().put("example-ide." + key, value);
      }
    };
    return new IdeInstance() {
      @Override
      public IdeStorage storage() {
        return storage;
      }
    };
  }

  @Override
  protected void initJvmCache() {
    // no JVMs to cache outside an IDE
  }

  @NotNull
  @Override
  protected UserNotificationRenderer getUserNotificationRenderer() {
    return (context, notification) -> System.out.println(describe(notification));
  }

  private static String describe(Notification notification) {
    // String.valueOf turns a null message into the text null instead of failing.
    String html = String.valueOf(notification.getMessage(false));
    // Tags become spaces and runs of whitespace collapse to one, so "<b>Hi</b>   there" ends up as
    // "Hi there".
    String text = IdeStringUtils.extractHtmlBodyContent(html, html).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    return "[" + notification.getLevel() + "] " + IdeStringUtils.extractHtmlTitleContent(html, "") + ": " + text
        + " links=" + Arrays.toString(HtmlUtils.extractAllLinks(html));
  }
}
