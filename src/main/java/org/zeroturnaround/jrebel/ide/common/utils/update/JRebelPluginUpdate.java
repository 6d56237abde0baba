/*
 * Checks in the background whether a newer JRebel version is published and, if so, shows an IDE
 * notification. startNewVersionCheck starts a daemon thread that runs checkForNewVersion. That
 * method fetches the update-site version with an HTTP GET whose headers describe this
 * installation, validates it, then reads the last seen site version and its show count from IDE
 * storage. canShowNotification decides from the installed version, that stored state and a
 * per-version limit, and save updates storage before the notification is sent. System properties
 * read at class load can replace the fetched version, the snapshot flag or the decision.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class JRebelPluginUpdate {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelPluginUpdate.class);

	/**
	 * These headers are sent by createRequest to describe this installation to the update
	 * endpoint.
	 */
	private static final String HEADER_PLATFORM_NAME = "x-rebel-platform-name";

	private static final String HEADER_PLATFORM_VERSION = "x-rebel-platform-version";

	private static final String HEADER_PRODUCT_NAME = "x-rebel-product-name";

	private static final String HEADER_PRODUCT_VERSION = "x-rebel-product-version";

	private static final String HEADER_PLUGIN_VERSION = "x-rebel-plugin-version";

	/**
	 * Resolved once at class load from RebelConf. It is also parsed as a URL in createHttpClient
	 * to look up the proxy.
	 */
	private static final String NEW_VERSION_ENDPOINT = RebelConf.getString("rebel.ide.test.new_version_url", "http://update.vendor.example/jrebel/");

	/**
	 * Max number of notifications shown for same version of update site version.
	 */
	private static final int NOTIFICATION_LIMIT_FOR_SAME_VERSION = 2;

	/**
	 * Key used to persist version number of latest version seen on update site.
	 */
	static final String KEY_LAST_KNOWN_UPDATE_SITE_VERSION = "com.talnolio.jrebel.update.LastKnownVersionOnUpdateSite";

	/**
	 * Key used to persist number of times update notification was shown for last known version number.
	 */
	static final String KEY_UPDATE_NOTIFICATION_COUNT = "com.talnolio.jrebel.update.UpdateNotificationCount";

	/**
	 * When set, getUpdateSiteVersion returns this value without any network call.
	 */
	private static final String TEST_CUSTOM_UPDATE_VERSION = System.getProperty("rebel.ide.test.update_site_version");

	/**
	 * When set, isSnapshot uses Boolean.parseBoolean on this instead of the version's own flag, so
	 * any value other than "true" (ignoring case) means release.
	 */
	private static final String TEST_IS_SNAPSHOT = System.getProperty("rebel.ide.test.is_snapshot_plugin");

	/**
	 * Boolean.getBoolean is true only if the property equals "true" ignoring case.
	 * canShowNotification then accepts any version, but checkForNewVersion still validates both
	 * versions first.
	 */
	private static final Boolean TEST_SHOW_ALWAYS = Boolean.getBoolean("rebel.ide.test.always_show_update");

	private final IdeInstallationDTO ideInstallationDTO;

	JRebelPluginUpdate(final @NotNull IdeInstallationDTO ideInstallationDTO) {
		this.ideInstallationDTO = ideInstallationDTO;
	}

	/**
	 * Send an http query for the latest version of JRebel and notify user if version is found.
	 */
	public static void startNewVersionCheck(@NotNull IdeInstallationDTO ideInstallationDTO) {
		log.trace("Got params product: {}", ideInstallationDTO);
		final JRebelPluginUpdate newVersionChecker = new JRebelPluginUpdate(ideInstallationDTO);
		// The blocking HTTP request runs off the caller's thread, and the daemon flag keeps a
		// pending check from holding the JVM open.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				newVersionChecker.checkForNewVersion();
			}
		}, "rebel-ide-update-check");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Check for new version and show notification if the version from update site is newer than this installation.
	 */
	void checkForNewVersion() {
		// The installed version is validated before any request is made, using the two-argument
		// overload; the site version below uses the one-argument form.
		if (!Version.isValidVersionFormat(ideInstallationDTO.jrebelVersion.toString(), true)) {
			log.warn("Not showing notification because current jrebel version is unexpected: {}",
					ideInstallationDTO.jrebelVersion.toString());
			return;
		}
		final String updateSiteVersionAsString = getUpdateSiteVersion();
		log.trace("Got version {} from update site", updateSiteVersionAsString);
		// Null covers the test override being unset plus a failed request, a non-200 status or any
		// thrown error.
		if (updateSiteVersionAsString == null) {
			return;
		}
		if (!Version.isValidVersionFormat(updateSiteVersionAsString)) {
			log.debug("Got invalid version from update site: {}", updateSiteVersionAsString);
			return;
		}
		final Version updateSiteVersion = new Version(updateSiteVersionAsString);
		final Version lastCheckedVersion = getLastCheckedVersion();
		final int notificationCountForLastVersion = getUpdateNotificationCount();
		log.trace("lastCheckedVersion: {} notificationCount: {}", lastCheckedVersion, notificationCountForLastVersion);
		// Trace with limit 2: empty storage gives last null and count 0, so it shows and save
		// stores the version with count 1. The same version next run gives 1 < 2, so it shows
		// again with count 2. A third run gives 2 < 2, which is false, so nothing shows. A newer
		// site version passes isBefore and resets the count to 1.
		if (canShowNotification(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion)) {
			// Saving before sending makes the current show count toward the limit.
			save(updateSiteVersion, lastCheckedVersion, notificationCountForLastVersion);
			final HtmlMessageProducer notification = createNotificationMessage(updateSiteVersion);
			sendNotification(notification);
		} else {
			log.trace("Not showing notification");
		}
	}

	@Nullable
	Version getLastCheckedVersion() {
		String lastCheckedVersionString = IdeInstance.getInstance().storage().getString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION);
		Version lastCheckedVersion = null;
		if (lastCheckedVersionString != null) {
			// The stored string was written by setLastKnownUpdateSiteVersion from a version that
			// had already passed validation.
			lastCheckedVersion = new Version(lastCheckedVersionString);
		}
		return lastCheckedVersion;
	}

	int getUpdateNotificationCount() {
		String notificationCountForLastVersionString = IdeInstance.getInstance().storage().getString(KEY_UPDATE_NOTIFICATION_COUNT);
		// A missing or empty value counts as zero shows; any other non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		if (notificationCountForLastVersionString == null || notificationCountForLastVersionString.isEmpty()) {
			notificationCountForLastVersionString = "0";
		}
		return Integer.parseInt(notificationCountForLastVersionString);
	}

	private void save(Version updateSiteVersion, @Nullable Version lastCheckedVersion, int notificationCountForLastVersion) {
		// A newer site version restarts the count at 1 for this show. Otherwise the count grows,
		// including when TEST_SHOW_ALWAYS lets an older site version through.
		if (lastCheckedVersion == null || lastCheckedVersion.isBefore(updateSiteVersion)) {
			log.trace("Found new version");
			setLastKnownUpdateSiteVersion(updateSiteVersion);
			setUpdateNotificationCount(1);
		} else {
			log.trace("Got same old version from update site");
			setUpdateNotificationCount(notificationCountForLastVersion + 1);
		}
	}

	void setLastKnownUpdateSiteVersion(@Nullable Version version) {
		// A null version leaves storage unchanged.
		if (version != null) {
			IdeInstance.getInstance().storage().setString(KEY_LAST_KNOWN_UPDATE_SITE_VERSION, version.toString());
		}
	}

	void setUpdateNotificationCount(int notificationCount) {
		IdeInstance.getInstance().storage().setString(KEY_UPDATE_NOTIFICATION_COUNT, String.valueOf(notificationCount));
	}

	HtmlMessageProducer createNotificationMessage(Version updateSiteVersion) {
		// Snapshot installations point the Update link at the nightly value and all others at the
		// release value.
		final String updateLink= ideInstallationDTO.isSnapshot() ? "openUpdatePageNightly" : "openUpdatePageRelease"; 
		// For site version 7.1.2 this reads "JRebel 7.1.2 is now available", followed by the
		// Update link and the platform's what's-new URL.
		final String body = String.format("JRebel %s is now available<br><br><a href=\"%s\">Update now</a> or <a href=\"%s\">see what's new</a>.",
				updateSiteVersion.toString(), updateLink, ideInstallationDTO.platform.whatsNewUrl);
		return new HtmlMessageProducer("New JRebel available", body);
	}

	private static void sendNotification(final HtmlMessageProducer notification) {
		UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO).setMessage(notification).send();
	}

	/**
	 * Decide whether the update notification may be shown for the version found on the update site.
	 * 
	 * @see #TEST_SHOW_ALWAYS
	 * @return true if the update site version is newer than this installation and the notification limit for it is not reached.
	 */
	boolean canShowNotification(@NotNull Version updateSiteVersion, @Nullable Version lastCheckedVersion,
			int notificationCountForLastVersion) {
		if (TEST_SHOW_ALWAYS) {
			return true;
		}
		// The installed version must be strictly older than the site version; an equal or newer
		// installation always returns false unless TEST_SHOW_ALWAYS is set.
		if (ideInstallationDTO.jrebelVersion.isBefore(updateSiteVersion)) {
			if (lastCheckedVersion == null) {
				log.trace("Showing notification because first time checking and got new version");
				return true;
			} else if (lastCheckedVersion.equals(updateSiteVersion) && notificationCountForLastVersion < NOTIFICATION_LIMIT_FOR_SAME_VERSION) {
				log.trace("Showing notification because haven't hit limit of notifications for same version yet");
				return true;
			} else if (lastCheckedVersion.isBefore(updateSiteVersion)) {
				log.trace("Showing notification because it's entirely new version");
				return true;
			}
		} else {
			log.trace("Not showing notification because we have newer version");
		}
		return false;
	}

	@Nullable
	String getUpdateSiteVersion() {
		if (TEST_CUSTOM_UPDATE_VERSION != null) {
			return TEST_CUSTOM_UPDATE_VERSION;
		}

		// A new client is built for each check and closed in the finally block, whatever the
		// outcome.
		final HttpClient client = createHttpClient();
		final HttpGet request = createRequest();
		try {
			final HttpResponse response = client.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			log.trace("Got status code {}", statusCode);
			// Any status other than 200 yields null, which checkForNewVersion treats as nothing to
			// show.
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}
			final HttpEntity entity = response.getEntity();
			// The whole body is returned unmodified, so checkForNewVersion validates it as a
			// single version string.
			return EntityUtils.toString(entity);
		} catch (Throwable e) {
			log.warn("Couldn't query update site for new version", e);
			return null;
		} finally {
			// one client a check: closing it releases its connection
			HttpClientUtils.closeQuietly(client);
		}
	}

	HttpGet createRequest() {
		final HttpGet request = new HttpGet(NEW_VERSION_ENDPOINT);
		request.addHeader(HEADER_PLATFORM_NAME, ideInstallationDTO.platform.name);
		request.addHeader(HEADER_PLATFORM_VERSION, ideInstallationDTO.platformVersion);
		request.addHeader(HEADER_PRODUCT_NAME, ideInstallationDTO.productName);
		request.addHeader(HEADER_PRODUCT_VERSION, ideInstallationDTO.productVersion);
		request.addHeader(HEADER_PLUGIN_VERSION, ideInstallationDTO.jrebelVersion.toString());
		return request;
	}

	private HttpClient createHttpClient() {
		ProxySettings proxySettings = null;
		try {
			// A malformed endpoint leaves proxySettings null, and that null is passed to the
			// builder.
			proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(NEW_VERSION_ENDPOINT));
		} catch (MalformedURLException e) {
			/* ignore */
		}
		return new HttpClientBuilder().withProxySettings(proxySettings).build();
	}

	/**
	 * name is sent in the platform header, and whatsNewUrl becomes the "see what's new" link in
	 * the notification.
	 */
	public enum Platform {
		ECLIPSE("eclipse", "https://vendor.example/software/jrebel/whats-new/eclipse"),
		IDEA("idea", "https://vendor.example/software/jrebel/whats-new/intellij"),
		NETBEANS("netbeans", "https://vendor.example/software/jrebel/whats-new/netbeans");

		final String name;

		final String whatsNewUrl;

		Platform(String name, String whatsNewUrl) {
			this.name = name;
			this.whatsNewUrl = whatsNewUrl;
		}
	}

	/**
	 * This immutable description of the running installation supplies the request headers, the
	 * installed version to compare against, and the snapshot choice; toString feeds the trace log.
	 */
	public static class IdeInstallationDTO {

		private final Platform platform;

		private final String platformVersion;

		private final String productName;

		private final String productVersion;

		private final Version jrebelVersion;

		public IdeInstallationDTO(@NotNull Platform platform, @NotNull String platformVersion, @NotNull String productName,
				@NotNull String productVersion, @NotNull Version jrebelVersion) {
			this.platform = platform;
			this.platformVersion = platformVersion;
			this.productName = productName;
			this.productVersion = productVersion;
			this.jrebelVersion = jrebelVersion;
		}

		private boolean isSnapshot() {
			// The test property, when present, takes priority over the installed version's own
			// snapshot flag.
			if (TEST_IS_SNAPSHOT != null) {
				return Boolean.parseBoolean(TEST_IS_SNAPSHOT);
			}
			return jrebelVersion.isSnapshot();
		}

		@Override
		public String toString() {
			return "IdeInstallationDTO [platform=" + platform + ", platformVersion=" + platformVersion + ", productName="
					+ productName + ", productVersion=" + productVersion + ", jrebelVersion=" + jrebelVersion + "]";
		}
	}

}
