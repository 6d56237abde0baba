/*
 * Checks in the background whether a newer plugin release is offered and, if so, shows an IDE
 * notification. checkNewestVersion builds an instance from the caller's saved state and runs
 * checkNewestVersionInternal on a daemon thread. That method gets a version string from a system
 * property or an HTTP GET carrying installation headers (through a proxy when one is configured),
 * then validates it as x.y.z. Next, canShowNotification decides whether to show it, notifyListener
 * hands the updated count and version to the SaveListener, and an HTML message is posted. The
 * instance itself holds only final fields.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentProxyOptions;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class NewVersionCheckUtil {

  private static final Log log = Log.getInstance(NewVersionCheckUtil.class);

  /**
   * Request headers that describe the installation, filled from IdeInstallationDTO in
   * createRequest.
   */
  private static final String HEADER_PLATFORM_NAME = "x-rebel-platform-name";
  private static final String HEADER_PLATFORM_VERSION = "x-rebel-platform-version";
  private static final String HEADER_PRODUCT_NAME = "x-rebel-product-name";
  private static final String HEADER_PRODUCT_VERSION = "x-rebel-product-version";
  private static final String HEADER_PLUGIN_VERSION = "x-rebel-plugin-version";

  private static final String NEW_VERSION_ENDPOINT = "http://updates.example/check/";
  /**
   * A version equal to lastCheckedVersion is shown only while its stored count is below this
   * value. With 2, a release is shown at count 1 and then at count 2, and stops after that.
   */
  private static final int NOTIFICATION_LIMIT_FOR_SAME_VERSION = 2;
  /**
   * Read once at class load. When set, the HTTP request is skipped, but the value must still pass
   * isValidVersion.
   */
  private static final String CUSTOM_UPDATE_VERSION = System.getProperty("rebel.ide.test.update_site_version");

  private final IdeInstallationDTO ideInstallationDTO;
  private final Version lastCheckedVersion;
  private final int notificationCountForLastVersion;
  private final SaveListener listener;
  private final EnvironmentProxyOptions environmentProxyOptions;

  protected NewVersionCheckUtil(@NotNull IdeInstallationDTO ideInstallationDTO, @Nullable Version lastCheckedVersion, int notificationCountForLastVersion, @NotNull SaveListener listener, @NotNull EnvironmentProxyOptions environmentProxyOptions) {
    this.ideInstallationDTO = ideInstallationDTO;
    this.lastCheckedVersion = lastCheckedVersion;
    this.notificationCountForLastVersion = notificationCountForLastVersion;
    this.listener = listener;
    this.environmentProxyOptions = environmentProxyOptions;
  }

  public enum Platform
  {
    /**
     * name goes into the platform header, and url becomes the release-notes link in the
     * notification.
     */
    ECLIPSE("eclipse", "https://vendor.example/release-notes/ide");

    final String name;
    final String url;

    private Platform(String name, String url) {
      this.name = name;
      this.url = url;
    }
  }

  /**
   * Immutable description of the running installation. The outer class reads its private fields
   * directly, and toString serves the trace log.
   */
  public static class IdeInstallationDTO {
    private final Platform platform;
    private final String   platformVersion;
    private final String   productName;
    private final String   productVersion;
    private final Version  jrebelVersion;

    public IdeInstallationDTO(@NotNull Platform platform, @NotNull String platformVersion, @NotNull String productName, @NotNull String productVersion, @NotNull Version jrebelVersion) {
      this.platform = platform;
      this.platformVersion = platformVersion;
      this.productName = productName;
      this.productVersion = productVersion;
      this.jrebelVersion = jrebelVersion;
    }

    @Override
    public String toString() {
      return "IdeInstallationDTO [platform=" + platform + ", platformVersion=" + platformVersion + ", productName=" + productName + ", productVersion=" + productVersion + ", jrebelVersion=" + jrebelVersion + "]";
    }
  }

  /**
   * Receives the values notifyListener computes: the new same-version count, and, for a newer
   * version, the version itself.
   */
  public interface SaveListener 
  {
    void saveSameVersionCount(final int sameVersionCount);

    void saveVersion(final @NotNull Version updateSiteVersion);
  }

  /**
   * Returns at once, because the network call and notification happen on the started thread. Being
   * a daemon, that thread does not keep the JVM alive.
   */
  public static void checkNewestVersion (@NotNull final IdeInstallationDTO ideInstallationDTO, @Nullable Version lastCheckedVersion, int notificationCountForLastVersion, @NotNull SaveListener listener, @NotNull EnvironmentProxyOptions environmentProxyOptions) {

    log.trace("Got params product: {}, version: {}, lastVersion: {}, notificationCount: {}", new Object[]{ideInstallationDTO, lastCheckedVersion, notificationCountForLastVersion});

    final NewVersionCheckUtil newVersionChecker = new NewVersionCheckUtil(ideInstallationDTO, lastCheckedVersion, notificationCountForLastVersion, listener, environmentProxyOptions);

    Thread t = new Thread(new Runnable() {
      @Override public void run() {
        newVersionChecker.checkNewestVersionInternal();
      }
    }, "rebel-ide-update-check");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Each guard returns silently: there is no version when the fetch fails, a version that is not
   * x.y.z is skipped, and a version not worth showing is skipped. The listener is updated only
   * when a notification will actually be sent.
   */
  protected void checkNewestVersionInternal () {
    String updateSiteVersionAsString = getUpdateSiteVersion();

    log.trace("Got version {} from update site", new Object[]{updateSiteVersionAsString});

    if (updateSiteVersionAsString == null) {
      return;
    }

    if (!isValidVersion(updateSiteVersionAsString)) {
      log.debug("Got invalid version from update site: {}", new Object[]{updateSiteVersionAsString});
      return;
    }

    final Version updateSiteVersion = new Version(updateSiteVersionAsString);

    if (!canShowNotification(updateSiteVersion)) {
      log.trace("Not showing notification", new Object[0]);
      return;
    }

    // save the notification count and version if needed
    notifyListener(updateSiteVersion);

    // send actual notification
    HtmlMessageProducer notification = createNotificationMessage(updateSiteVersion);
    sendNotification(notification);
  }

  protected static boolean isValidVersion(String updateSiteVersionAsString) {
    final String pattern = "[0-9]+\\.[0-9]+\\.[0-9]+";
    // String.matches needs the whole string to match, so "6.4.0" passes while "6.4", "6.4.0-M1" or
    // a value with trailing whitespace fails.
    return updateSiteVersionAsString.matches(pattern);
  }
  
  private void notifyListener(final Version updateSiteVersion) {
    // "Not before" covers equal and older versions. With last 6.4.0 at count 1 and the site
    // returning 6.4.0, the count becomes 2. If the site returns 6.5.0, the count resets to 1 and
    // 6.5.0 is saved.
    if (lastCheckedVersion != null && !lastCheckedVersion.isBefore(updateSiteVersion)) {
      log.trace("Got same old version from update site", new Object[0]);
      listener.saveSameVersionCount(notificationCountForLastVersion + 1);
    } else {
      log.trace("Found new version", new Object[0]);
      listener.saveSameVersionCount(1);
      listener.saveVersion(updateSiteVersion);
    }
  }

  protected HtmlMessageProducer createNotificationMessage(final Version updateSiteVersion)  {
    final String id = "openUpdatePage";
    // The first link's href is the literal id "openUpdatePage" rather than a URL. The second link
    // is the platform's release-notes URL.
    String body = String.format("JRebel %s is now available<br><br><a href=\"%s\">Update now</a> or <a href=\"%s\">see what's new</a>.", updateSiteVersion.toString(), id, ideInstallationDTO.platform.url);
    return new HtmlMessageProducer("New JRebel available", body);
  }

  private static void sendNotification(HtmlMessageProducer notification) {
    UserNotifications.getInstance()
      .startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
      .setMessage(notification)
      .send();
  }

  protected boolean canShowNotification(@NotNull final Version updateSiteVersion) {
    // Nothing is shown unless the installed version is older than the site's. Then with last 6.4.0
    // at count 2 and the site at 6.4.0, the result is false. With last 6.5.0 and the site at
    // 6.4.0, none of the branches apply and the result is false.
    if (ideInstallationDTO.jrebelVersion.isBefore(updateSiteVersion)) {
      if (lastCheckedVersion == null) {
        log.trace("Showing notification because first time checking and got new version", new Object[0]);
        return true;
      } else if (lastCheckedVersion.equals(updateSiteVersion) && notificationCountForLastVersion < NOTIFICATION_LIMIT_FOR_SAME_VERSION) {
        log.trace("Showing notification because haven't hit limit of notifications for same version yet", new Object[0]);
        return true;
      } else if (lastCheckedVersion.isBefore(updateSiteVersion)) {
        log.trace("Showing notification because it's entirely new version", new Object[0]);
        return true;
      }
    } else {
      log.trace("Not showing notification because we have newer version", new Object[0]);
    }
    return false;
  }

  /**
   * Returns the raw response body. Null results from a non-200 status or from any Throwable while
   * executing or reading.
   */
  @Nullable protected String getUpdateSiteVersion()  {
    if (CUSTOM_UPDATE_VERSION != null) {
      return CUSTOM_UPDATE_VERSION;
    }
    HttpClient client = createHttpClient();
    HttpGet request = createRequest();

    final HttpResponse response;
    try {
      response = client.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      log.trace("Got status code {}", new Object[]{statusCode});
      if (statusCode != HttpStatus.SC_OK) {
        return null;
      }
      HttpEntity entity = response.getEntity();
      return EntityUtils.toString(entity);
    } catch (Throwable e) {
      log.warn("Couldn't query update site for new version", e);
      return null;
    } finally {
      // one client a check: shutting it down releases its connection
      client.getConnectionManager().shutdown();
    }
  }

  protected HttpGet createRequest() {
    HttpGet request = new HttpGet(NEW_VERSION_ENDPOINT);

    request.addHeader(HEADER_PLATFORM_NAME, ideInstallationDTO.platform.name);
    request.addHeader(HEADER_PLATFORM_VERSION, ideInstallationDTO.platformVersion);
    request.addHeader(HEADER_PRODUCT_NAME, ideInstallationDTO.productName);
    request.addHeader(HEADER_PRODUCT_VERSION, ideInstallationDTO.productVersion);
    request.addHeader(HEADER_PLUGIN_VERSION, ideInstallationDTO.jrebelVersion.toString());
    return request;
  }

  /**
   * Proxy settings are looked up for the endpoint URL. Credentials are registered only when a user
   * is set, scoped to the proxy host and port. Any failure while setting up the proxy is logged,
   * and the client is returned without a proxy.
   */
  private HttpClient createHttpClient() {
    DefaultHttpClient client = new DefaultHttpClient();

    try
    {
      ProxySettings proxySettings = environmentProxyOptions.getProxySettings(new URL(NEW_VERSION_ENDPOINT));
      if (proxySettings != null) {
        log.trace("Setting up proxy with {}", new Object[]{proxySettings});
        HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort(), proxySettings.getSchema());
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        if (proxySettings.getUser() != null) {
          client.getCredentialsProvider().setCredentials(
              new AuthScope(proxySettings.getHost(), proxySettings.getPort()),
              new UsernamePasswordCredentials(proxySettings.getUser(), proxySettings.getPass()));
        }
      }
    }
    catch (Throwable t) {
      log.warn("Got exception when setting up proxy", t);
    }
    return client;
  }
}
