/*
 * Checks support uploads against a local stub server that serves both the support API and the
 * metrics collector. A good send stores a zip of the chosen logs with ticket and upload metadata,
 * and records the outcome in preferences and a metrics event. A wrong key is refused with 403, and
 * cancelling during packing leaves nothing behind. Setup points rebel.base and the API and metrics
 * settings at the stub and writes two logs to attach.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

import stubs.CollectorStub;
import stubs.StubServer;

class SupportDataSenderTest {

  /**
   * A name and key pair the stub accepts; the wrong-key test shows the key is what gets a request
   * refused.
   */
  private static final SupportDataSender.IDE IDE = new SupportDataSender.IDE("example-ide", "example-ide-key");

  @TempDir
  Path home;

  private StubServer stub;
  private SupportFormData data;

  @BeforeEach
  void startStub() throws Exception {
    System.setProperty("rebel.base", home.toString());
    JRebelConfiguration.getDefault().reinit();
    stub = new StubServer(0, home.resolve("stub").toFile());
    stub.start();
    System.setProperty("rebel.support.api_url", stub.getBaseUrl() + "/");
    System.setProperty("rebel.metrics.url", stub.getBaseUrl() + "/collector");
    System.setProperty("rebel.metrics.initial_executor_delay", "0");
    System.setProperty("rebel.give_pii_consent", "true");
    data = new SupportFormData("It broke, see logs", "me@example.com", new File[] {
        Files.writeString(home.resolve("jrebel.log"), "agent log").toFile(),
        Files.writeString(home.resolve("jrebel-licensing.log"), "licensing log").toFile()});
  }

  @AfterEach
  void stopStub() {
    stub.stop();
    for (String key : List.of("rebel.support.api_url", "rebel.metrics.url", "rebel.metrics.initial_executor_delay", "rebel.give_pii_consent")) {
      System.clearProperty(key);
    }
    System.clearProperty("rebel.base");
    JRebelConfiguration.getDefault().reinit();
  }

  /**
   * The stub stores uploads in its support folder, which does not exist until something is stored,
   * so a null listing becomes an empty array.
   */
  private File[] stored() {
    File[] files = new File(stub.getDataDir(), "support").listFiles();
    return files == null ? new File[0] : files;
  }

  @Test
  void uploadsZipOfLogsAndMetadataAndRecordsTheSend() throws Exception {
    assertTrue(new SupportDataSender(IDE).send(data));

    Map<String, String> zipped = new HashMap<String, String>();
    Map<String, JSONObject> metadata = new HashMap<String, JSONObject>();
    for (File f : stored()) {
      // The .meta.json file holds the upload data and the other JSON file holds the ticket. Every
      // file that is not JSON is read as a zip.
      if (f.getName().endsWith(".json")) {
        metadata.put(f.getName().endsWith(".meta.json") ? "upload" : "ticket",
            (JSONObject) JSONValue.parse(FileUtils.readFileToString(f, StandardCharsets.UTF_8)));
        continue;
      }
      try (ZipFile zip = new ZipFile(f)) {
        for (ZipEntry e : java.util.Collections.list(zip.entries())) {
          zipped.put(e.getName(), IOUtils.toString(zip.getInputStream(e), StandardCharsets.UTF_8));
        }
      }
    }
    // Zip entries are named by the log file names alone and hold their contents.
    assertEquals(Map.of("jrebel.log", "agent log", "jrebel-licensing.log", "licensing log"), zipped);
    assertEquals("It broke, see logs", metadata.get("ticket").get("comment"));
    assertEquals("me@example.com", metadata.get("upload").get("email"));

    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    assertEquals("true", prefs.get("ide-support.send-result"));
    // One successful send records result true and a usage count of 1.
    assertEquals("1", prefs.get("ide-support.total-usage-count"));
    File events = new File(stub.getDataDir(), CollectorStub.EVENTS_FILE);
    // The metrics event is sent in the background, so the events file is polled every 100 ms for
    // up to 30 seconds.
    for (int i = 0; i < 300 && !(events.isFile() && FileUtils.readFileToString(events, StandardCharsets.UTF_8).contains("\"ide-support.send-successful\":true")); i++) {
      Thread.sleep(100);
    }
    assertTrue(FileUtils.readFileToString(events, StandardCharsets.UTF_8).contains("\"ide-support.send-successful\":true"));
  }

  @Test
  void requestSignedWithWrongKeyIsRefusedAndRecordedAsFailed() {
    SupportDataSender sender = new SupportDataSender(new SupportDataSender.IDE("example-ide", "guessed"));

    // The refusal comes out of send as an IOException, yet the failure and the 403 status are
    // still written to preferences and nothing is stored.
    assertThrows(java.io.IOException.class, () -> sender.send(data));

    assertEquals(0, stored().length);
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    assertEquals("false", prefs.get("ide-support.send-result"));
    assertTrue(prefs.get("ide-support.issue").contains("403"));
  }

  @Test
  void cancelWhileZippingUploadsAndRecordsNothing() throws Exception {
    // isCancelled cancels and reports true on its first call, so the send stops at the first point
    // that checks it.
    SupportDataSender sender = new SupportDataSender(IDE) {
      @Override
      public boolean isCancelled() {
        // the zipper asks while packing, after the upload was signed
        cancel();
        return true;
      }
    };

    // Cancelling makes send return false rather than throw, stores nothing and leaves no send
    // time.
    assertFalse(sender.send(data));

    assertEquals(0, stored().length);
    assertNull(PreferencesWrapper.getInstance().getPrefs().get("ide-support.send-time"));
  }
}
