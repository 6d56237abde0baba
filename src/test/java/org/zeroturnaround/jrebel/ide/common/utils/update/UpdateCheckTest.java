/*
 * Runs the plugin update check against a local StubServer serving from a temporary directory, with
 * IdeInstance storage backed by a static map. startStub starts the server and points both update
 * URLs at it by system property before any check runs. offerVersion rewrites version-info.json
 * before each test, offering 2.1.0 and listing "2019" as deprecated. The notification test reads
 * what was shown through a queue filled by a renderer. The JSON test calls LatestVersionJson
 * directly.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate.IdeInstallationDTO;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate.Platform;

import stubs.StubServer;

class UpdateCheckTest {

  @TempDir
  static Path dir;
  static StubServer stub;
  /**
   * Receives whatever the update check stores, such as the last known version and the notification
   * count; a test clears it to start over.
   */
  static final Map<String, String> storage = new HashMap<>();

  @BeforeAll
  static void startStub() throws Exception {
    // Port 0 lets the system choose a free port; getBaseUrl then reports the one actually bound.
    stub = new StubServer(0, dir.toFile());
    stub.start();
    System.setProperty("rebel.ide.test.new_version_url", stub.getBaseUrl() + "/jrebel/");
    System.setProperty("rebel.ide.test.version_info_url", stub.getBaseUrl() + "/jrebel/version-info.json");
    IdeInstance.setInstance(new IdeInstance() {
      @Override
      public IdeStorage storage() {
        return new IdeStorage() {
          public String getString(String key) { return storage.get(key); }
          public void setString(String key, String value) { storage.put(key, value); }
        };
      }
    });
  }

  @BeforeEach
  void offerVersion() throws Exception {
    // Written before each test because the notification test deletes it.
    FileUtils.writeStringToFile(new File(dir.toFile(), "update/version-info.json"),
        "{\"latestVersions\": {\"idea\": \"2.1.0\", \"intellij\": \"2.1.0\"}, \"deprecatedVersions\": {\"intellij\": [\"2019\"]}}",
        StandardCharsets.UTF_8);
  }

  @AfterAll
  static void stopStub() {
    stub.stop();
  }

  /**
   * Only the plugin version varies; the platform and build fields are fixed.
   */
  private static IdeInstallationDTO installed(String version) {
    return new IdeInstallationDTO(Platform.IDEA, "2023.2", "IU", "2023.2.1", new Version(version));
  }

  @Test
  void newerVersionIsNotifiedAtMostTwiceAndEqualOrUnreachableNever() throws Exception {
    BlockingQueue<String> shown = new LinkedBlockingQueue<>();
    // The renderer may be called off the test thread, so a blocking queue lets the test wait with
    // a timeout.
    UserNotifications.getInstance().addUserNotificationRenderer((ctx, n) -> shown.add(String.valueOf(n.getMessage(false))));

    // The test does not assume this check is done on return; it waits on the queue for up to ten
    // seconds.
    JRebelPluginUpdate.startNewVersionCheck(installed("2.0.0"));
    String html = shown.poll(10, TimeUnit.SECONDS);
    assertNotNull(html);
    assertTrue(html.contains("2.1.0 is now available"), html);
    assertEquals("2.1.0", storage.get(JRebelPluginUpdate.KEY_LAST_KNOWN_UPDATE_SITE_VERSION));

    // After the first notice, two more checks leave the stored count at 2 with just one further
    // notice, which is the "at most twice" of the test's name.
    new JRebelPluginUpdate(installed("2.0.0")).checkForNewVersion();
    new JRebelPluginUpdate(installed("2.0.0")).checkForNewVersion();
    assertEquals("2", storage.get(JRebelPluginUpdate.KEY_UPDATE_NOTIFICATION_COUNT));
    assertNotNull(shown.poll(10, TimeUnit.SECONDS));

    // With storage cleared, an equal installed version and then a missing version file must store
    // nothing and show nothing within two seconds.
    storage.clear();
    new JRebelPluginUpdate(installed("2.1.0")).checkForNewVersion();
    FileUtils.deleteQuietly(new File(dir.toFile(), "update/version-info.json"));
    new JRebelPluginUpdate(installed("2.0.0")).checkForNewVersion();
    assertTrue(storage.isEmpty());
    assertNull(shown.poll(2, TimeUnit.SECONDS));
  }

  @Test
  void latestVersionUnlessPlatformIsDeprecated() throws Exception {
    LatestVersionJson json = new LatestVersionJson();

    // 2023.2.1 matches no deprecated entry, so 2.1.0 is returned; 2019.3.4 is expected to fall
    // under the "2019" entry and get null.
    assertEquals("2.1.0", json.getLatestVersion(Product.INTELLIJ, new PlatformVersion("2023.2.1")));
    assertNull(json.getLatestVersion(Product.INTELLIJ, new PlatformVersion("2019.3.4")));
  }
}
