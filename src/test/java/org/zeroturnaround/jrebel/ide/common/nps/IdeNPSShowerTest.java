/*
 * Runs a local stub server as the metrics collector and shows the survey through a controller that
 * only hands back the listener. The test then plays the listener's calls and checks the survey
 * preferences and the nps lines the collector writes to its events file.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

import stubs.CollectorStub;
import stubs.StubServer;

class IdeNPSShowerTest {

  @TempDir
  Path home;

  private StubServer stub;

  @BeforeEach
  void pointAtHome() throws Exception {
    System.setProperty("rebel.base", home.toString());
    // The configuration is reloaded after rebel.base changes, and again after teardown clears the
    // properties, so settings read from the home folder follow each test.
    JRebelConfiguration.getDefault().reinit();
    stub = new StubServer(0, home.resolve("stub").toFile());
    stub.start();
    System.setProperty("rebel.metrics.url", stub.getBaseUrl() + "/collector");
    System.setProperty("rebel.metrics.initial_executor_delay", "0");
    System.setProperty("rebel.give_pii_consent", "true");
  }

  @AfterEach
  void reset() {
    stub.stop();
    for (String key : List.of("rebel.base", "rebel.metrics.url", "rebel.metrics.initial_executor_delay", "rebel.give_pii_consent")) {
      System.clearProperty(key);
    }
    JRebelConfiguration.getDefault().reinit();
  }

  /**
   * An absent events file counts as no events yet. Otherwise only lines whose event field is nps
   * are kept.
   */
  private List<String> npsEvents() throws Exception {
    File events = new File(stub.getDataDir(), CollectorStub.EVENTS_FILE);
    List<String> lines = events.isFile() ? Files.readAllLines(events.toPath()) : List.of();
    return lines.stream().filter(line -> line.contains("\"event\":\"nps\"")).collect(Collectors.toList());
  }

  @Test
  void shownSurveyRecordsShowingThenPickedScoreClosingRecordsNone() throws Exception {
    CompletableFuture<NPSListener> shown = new CompletableFuture<NPSListener>();
    // doShow completes the future with the listener instead of opening a window, so the test
    // drives the survey's callbacks itself.
    IdeNPSShower.init(0, new IdeNPSShower.Controller() {
      public String getPluginVersion() { return "7.1.2-SNAPSHOT"; }
      public int getActiveRemoteServerCount() { return 1; }
      public IDEType getIDEType() { return IDEType.STANDALONE; }
      public CoreType getCoreType() { return CoreType.JREBEL6; }
      public void doShow(NPSListener listener) { shown.complete(listener); }
      public boolean canShow() { return true; }
    });
    IdeNPSShower.getInstance().showNotification(0);
    NPSListener listener = shown.get(10, TimeUnit.SECONDS);
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();

    // Showing and then cancelling counts one showing and stores no score.
    listener.onShow();
    listener.onCancel();
    assertEquals("1", prefs.get("nps.showing-count"));
    assertNull(prefs.get("nps.score"));

    listener.onSelected(7);
    assertEquals("7", prefs.get("nps.score"));
    // The event is sent in the background, so the events file is polled every 100 ms for up to 30
    // seconds.
    for (int i = 0; i < 300 && npsEvents().isEmpty(); i++) {
      Thread.sleep(100);
    }
    // one event, from the pick: closing sent none
    assertEquals(1, npsEvents().size());
    assertTrue(npsEvents().get(0).contains("\"nps.score\":7"));
  }
}
