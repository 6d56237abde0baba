/*
 * Checks that the broker statistics provider keeps per-report counters until
 * cleanStatsAfterSending, and keeps the sync total and the debugger flag across it. rebel.base
 * points at a temporary folder.
 */
package org.zeroturnaround.jrebel.ide.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrokerStatsPropertiesProviderTest {

  @TempDir
  Path home;

  @AfterEach
  void reset() {
    System.clearProperty("rebel.base");
  }

  @Test
  void countersAccumulateUntilAReportIsSentAndTotalsStay() {
    System.setProperty("rebel.base", home.toString());
    BrokerStatsPropertiesProvider broker = BrokerStatsPropertiesProvider.getInstance();
    broker.onSyncStart();
    broker.onSyncEnd(true, 100);
    broker.onSyncStart();
    broker.onSyncEnd(false, 200);
    broker.onBrokerDetected("http://broker-a");
    broker.onBrokerConnected("http://broker-a");
    broker.onBrokerConnected("http://broker-a");
    broker.onBrokerConnected("http://broker-b");
    broker.onDebuggerUsed();

    // The average is taken over both syncs, whether or not they succeeded: (100 + 200) / 2 = 150.
    // brokers-total counts the one detected broker, and brokers-active counts two addresses, since
    // the repeated connect to broker-a counts once.
    Map<String, Object> props = broker.get();
    assertEquals(2, props.get("broker-sync-count"));
    assertEquals(2, props.get("broker-sync-count-total"));
    assertEquals(150L, props.get("broker-sync-time-avg"));
    assertEquals(1, props.get("brokers-total"));
    assertEquals(2, props.get("brokers-active"));
    assertEquals(true, props.get("broker-debugger-used"));

    // After a report, the per-report count, average and active brokers return to zero, while the
    // sync total and the debugger flag stay.
    broker.cleanStatsAfterSending();
    props = broker.get();
    assertEquals(0, props.get("broker-sync-count"));
    assertEquals(0L, props.get("broker-sync-time-avg"));
    assertEquals(2, props.get("broker-sync-count-total"));
    assertEquals(0, props.get("brokers-active"));
    assertEquals(true, props.get("broker-debugger-used"));
  }
}
