/*
 * Drives the metrics store and sender singletons against a stub collector started on port 0.
 * rebel.base, the collector URL and a zero initial executor delay are set as system properties
 * before any singleton is used, and a legacy javarebel.stats file is written before the store is
 * first opened. The tests share the singletons, the preferences and the stub's events file.
 * tracked reads that file's lines as JSON and keeps the track calls for one event, and
 * awaitTracked polls it because sending happens on the sender's executor.
 */
package org.zeroturnaround.javarebel.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.metrics.message.NPSMessageBuilder;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

import stubs.CollectorStub;
import stubs.StubServer;

/**
 * The metrics of one process (its store and its sender are singletons) against the collector
 * stand-in. The legacy statistics hold one reload two days ago and two yesterday.
 */
class MetricsPipelineTest {

  private static final long DAY = TimeUnit.DAYS.toMillis(1);
  /**
   * Fixed once, so the legacy timestamps, the stats dates and the expected timestamps all count
   * from the same instant.
   */
  private static final long NOW = System.currentTimeMillis();

  @TempDir
  static File base;
  private static StubServer stub;

  @BeforeAll
  static void setUp() throws Exception {
    System.setProperty("rebel.base", base.getPath());
    // Set before the sender singleton is first used.
    System.setProperty("rebel.metrics.initial_executor_delay", "0");
    stub = new StubServer(0, new File(base, "stub"));
    stub.start();
    System.setProperty("rebel.metrics.url", stub.getBaseUrl() + "/collector");
    // One timestamp per line; written before any test opens the store, since the migration reads
    // it on first open.
    Files.write(new File(base, "javarebel.stats").toPath(), Arrays.asList("" + (NOW - 2 * DAY), "" + (NOW - DAY), "" + (NOW - DAY)));
  }

  @AfterAll
  static void tearDown() {
    stub.stop();
    // Clears every property the class sets, including the two that sendNps changes.
    for (String key : Arrays.asList("rebel.base", "rebel.metrics.initial_executor_delay", "rebel.metrics.url", "rebel.usage_reporting", "rebel.give_pii_consent")) {
      System.clearProperty(key);
    }
  }

  @Test
  void countsAreReadBackAfterReopeningAndLegacyStatsMigrateOnce() {
    MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
    // 3 is the three migrated legacy reloads.
    assertEquals(3, stats.getRedeployCountLast30Days());
    stats.writeReload(new String[] {"app"}, false);
    stats.writeRemoteSync();

    MetricsStatisticsImpl reopened = new MetricsStatisticsImpl(base, false);
    // The 3 migrated reloads plus the 1 written above make 4. The count is read by a separate
    // instance on the same base, so it must have been saved.
    assertEquals(4, reopened.getTotalRedeployCount());
    assertEquals(1, reopened.getRemoteSyncCountLast30Days());
    // another writer changes stats.bin: the provider reads it again, without migrating again
    reopened.writeStartup(false);
    // Still 4 after getInstance reads the file again, so the legacy file was not migrated a second
    // time, which would have added 3 more.
    MetricsStatistics reread = MetricsStatisticsProvider.getInstance();
    assertEquals(4, reread.getTotalRedeployCount(NOW));
    // The range ends a day past NOW so today is included; the last entry of the list is taken as
    // today.
    List<MetricsStatistics.Daily> days = reread.getDailyStatistics(null, NOW + DAY);
    assertEquals(1, days.get(days.size() - 1).getStat(MetricsStatistics.DailyStatType.STARTUP));
  }

  @Test
  void collectorItemsReachTheRegisteredListeners() {
    MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
    // Listeners are registered before the items are added, so the collector's items reach the
    // store.
    stats.initStatsListeners();
    StatisticsCollectorFactory.getInstance().addItem("property", "build:tool", "maven");
    StatisticsCollectorFactory.getInstance().addItem("debugger", "debugger_attached", "0x4");
    StatisticsCollectorFactory.getInstance().addItem("container", "TOMCAT", "9.0");

    List<MetricsStatistics.Daily> days = stats.getDailyStatistics(null, NOW + DAY);
    // The "build:tool" item shows up among today's properties under the key "build_tool".
    assertEquals("maven", days.get(days.size() - 1).getProperties().get("build_tool"));
    // The debugger item is checked as a stored preference, not as a daily property.
    assertEquals("intellij", PreferencesWrapper.getInstance().getPrefs().get("debugger.last-client"));
    assertEquals("9.0", stats.getUsedContainers()[0][1]);
  }

  @Test
  void statsAreSentOncePerMissingDayAndTheLastDateKept() throws Exception {
    SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // With the last date three days back, the two days before today are missing, so two messages
    // are expected and today is not sent.
    prefs.put("last-stats-date", date.format(NOW - 3 * DAY));

    IdeMetricsInstance.getInstance().sendStatsMessage();

    List<JSONObject> sent = awaitTracked("stats", 2);
    String guid = JRebelLicensing.getInstance().getGuid();
    for (int i = 0; i < 2; i++) {
      Map<?, ?> properties = (Map<?, ?>) sent.get(i).get("properties");
      assertEquals(guid, sent.get(i).get("userId"));
      assertEquals(guid, properties.get("guid"));
      // Message i is for day NOW minus (2 - i) days, stamped at the day's last millisecond. Its
      // reload count is 1 two days ago and 2 yesterday, as in the legacy file.
      assertEquals(date.format(NOW - (2 - i) * DAY) + "T23:59:59.999Z", sent.get(i).get("timestamp"));
      assertEquals((long) i + 1, properties.get("reload.count"));
    }
    // The last date is saved asynchronously after sending, so the test waits up to 10 s before
    // asserting it.
    for (int i = 0; i < 100 && !date.format(NOW - DAY).equals(prefs.get("last-stats-date")); i++) {
      Thread.sleep(100);
    }
    assertEquals(date.format(NOW - DAY), prefs.get("last-stats-date"));
  }

  @Test
  void npsScoreIsSentOnlyWithUsageReportingOnAndPiiConsent() throws Exception {
    // Score 1 is sent with reporting off and score 2 without consent; only score 3, sent with both
    // on, may reach the collector.
    sendNps(1, false, true);
    sendNps(2, true, false);
    sendNps(3, true, true);

    List<JSONObject> sent = awaitTracked("nps", 1);
    // The extra wait lets a wrongly sent message arrive before the exact count is checked.
    Thread.sleep(500);
    assertEquals(1, tracked("nps").size());
    assertEquals(3L, ((Map<?, ?>) sent.get(0).get("properties")).get("nps.score"));
    assertEquals(JRebelLicensing.getInstance().getGuid(), sent.get(0).get("userId"));
  }

  /**
   * Returns once the message was built, and so filtered, on the executor.
   */
  private static void sendNps(int score, boolean usageReporting, boolean consent) throws Exception {
    // Set before sendMessage, since the filtering happens when the message is built on the
    // executor.
    System.setProperty("rebel.usage_reporting", String.valueOf(usageReporting));
    System.setProperty("rebel.give_pii_consent", String.valueOf(consent));
    CountDownLatch built = new CountDownLatch(1);
    // The latch counts down when the builder runs; the sleep afterwards lets the send continue
    // before the next call changes the properties.
    IdeMetricsInstance.getInstance().sendMessage((info, udm, rbm) -> {
      built.countDown();
      return new NPSMessageBuilder(score, 1, NOW).build(info, udm, rbm);
    });
    assertTrue(built.await(30, TimeUnit.SECONDS));
    Thread.sleep(300);
  }

  private static List<JSONObject> awaitTracked(String event, int count) throws Exception {
    // Up to 300 polls of 100 ms, about 30 s. The exact count is asserted afterwards, so extra
    // events also fail the test.
    for (int i = 0; i < 300 && tracked(event).size() < count; i++) {
      Thread.sleep(100);
    }
    assertEquals(count, tracked(event).size());
    return tracked(event);
  }

  private static List<JSONObject> tracked(String event) throws Exception {
    List<JSONObject> result = new ArrayList<>();
    File events = new File(stub.getDataDir(), CollectorStub.EVENTS_FILE);
    // A missing events file means nothing has been sent yet, which gives an empty list.
    for (String line : events.isFile() ? Files.readAllLines(events.toPath()) : Collections.<String>emptyList()) {
      JSONObject json = (JSONObject) JSONValue.parse(line);
      if ("track".equals(json.get("call")) && event.equals(json.get("event"))) {
        result.add(json);
      }
    }
    return result;
  }
}
