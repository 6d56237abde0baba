/*
 * Collects broker sync and connection statistics for the metrics report, keeping most values in
 * preferences so they outlast a restart. onSyncStart, onSyncEnd, onBrokerConnected and
 * onDebuggerUsed update stored values, while onBrokerDetected fills only an in-memory set. get()
 * turns these values into report entries. The interceptor from getInterceptor() calls
 * cleanStatsAfterSending once a report has gone out, which clears the per-report values but keeps
 * the running total and the debugger flag. One shared instance comes from getInstance().
 */
package org.zeroturnaround.jrebel.ide.common.metrics;

import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.common.util.IoUtil;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class BrokerStatsPropertiesProvider implements AdditionalMetricsPropertiesProvider {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(BrokerStatsPropertiesProvider.class);

    // preferences keys, used for persistable values
    private static final String PREF_SYNC_COUNT = "ide.broker.broker-sync-count";
    /**
     * Running total that, unlike PREF_SYNC_COUNT, is not cleared after a report is sent.
     */
    private static final String PREF_SYNC_COUNT_TOTAL = "ide.broker.broker-sync-count-total";
    private static final String PREF_SYNC_TIME_CUMULATIVE = "ide.broker.broker-sync-time-cumulative";
    /**
     * Stores a comma-joined list of MD5 hex hashes of connected broker URLs, not the URLs
     * themselves.
     */
    private static final String PREF_BROKERS_ACTIVE = "ide.broker.brokers-active";
    private static final String PREF_DEBUGGER_USED = "ide.broker.debugger-used";

    // key in metrics report
    private static final String METRICS_KEY_BROKER_SYNC_COUNT = "broker-sync-count";
    private static final String METRICS_KEY_BROKER_SYNC_COUNT_TOTAL = "broker-sync-count-total";
    private static final String METRICS_KEY_BROKER_SYNC_TIME_AVG = "broker-sync-time-avg";
    private static final String METRICS_KEY_BROKERS_TOTAL = "brokers-total";
    private static final String METRICS_KEY_BROKERS_ACTIVE = "brokers-active";
    private static final String METRICS_KEY_DEBUGGER_USED = "broker-debugger-used";

    /**
     * Detected broker URLs are held only in memory, so brokers-total starts from zero with each
     * new instance and again after each report.
     */
    private final Set<String> knownBrokers = new HashSet<>();
    /**
     * Hashes kept in connection order and mirrored in PREF_BROKERS_ACTIVE; onBrokerConnected
     * checks for duplicates before adding.
     */
    private final List<String> activeBrokersList = new ArrayList<>();

    private BrokerStatsPropertiesProvider() {
        // Restores the connected-broker hashes saved by earlier runs. The empty check matters
        // because splitting an empty string would add one empty entry and count a broker that
        // never connected.
        String activeBrokersStoredString = prefs().get(PREF_BROKERS_ACTIVE, "");
        if (!activeBrokersStoredString.isEmpty()) {
            String[] activeBrokersArray = activeBrokersStoredString.split(",");
            activeBrokersList.addAll(Arrays.asList(activeBrokersArray));
        }
        log.debug("created BrokerStatsPropertiesProvider, activeBrokers: " + activeBrokersList);
    }

    public synchronized void onSyncStart() {
        // Both counters are read from one snapshot and written in one transaction, so each start
        // adds exactly one to each, e.g. stored 4 and 10 become 5 and 11.
        PreferencesSnapshot current = prefs().snapshot();
        PreferencesTransaction tx = new PreferencesTransaction();
        tx.putInt(PREF_SYNC_COUNT, current.getInt(PREF_SYNC_COUNT, 0) + 1);
        tx.putInt(PREF_SYNC_COUNT_TOTAL, current.getInt(PREF_SYNC_COUNT_TOTAL, 0) + 1);
        prefs().run(tx);
    }

    public synchronized void onSyncEnd(boolean success, long syncTimeMillis) {
        PreferencesSnapshot current = prefs().snapshot();
        PreferencesTransaction tx = new PreferencesTransaction();
        // Adds this sync's duration to the cumulative time that get() divides by the sync count.
        tx.putLong(PREF_SYNC_TIME_CUMULATIVE, current.getLong(PREF_SYNC_TIME_CUMULATIVE, 0) + syncTimeMillis);
        prefs().run(tx);
    }

    public synchronized void onBrokerDetected(String brokerUrl) {
        knownBrokers.add(brokerUrl);
    }

    public synchronized void onBrokerConnected(String brokerUrl) {
        // Only the hash is kept. The same URL always gives the same hash, so a reconnect leaves
        // both the list and the preference unchanged.
        String hash = getHash(brokerUrl.getBytes(StandardCharsets.UTF_8));
        if (activeBrokersList.contains(hash)) {
            return;
        }
        activeBrokersList.add(hash);
        log.trace("writing active brokers list as string: " + String.join(",", activeBrokersList));
        // The whole list is rewritten each time so the preference keeps matching
        // activeBrokersList.
        prefs().put(PREF_BROKERS_ACTIVE, String.join(",", activeBrokersList));
    }

    public void onDebuggerUsed() {
        prefs().putBoolean(PREF_DEBUGGER_USED, true);
    }

    @Override
    public Map<String, Object> get() {
        PreferencesSnapshot prefs = prefs().snapshot();
        Map<String, Object> result = new LinkedHashMap<>();
        int syncCount = prefs.getInt(PREF_SYNC_COUNT, 0);
        long syncTimeCumulative = prefs.getLong(PREF_SYNC_TIME_CUMULATIVE, 0);
        // Integer average over the syncs since the last report, e.g. 3 syncs totalling 1000 ms
        // give 333. With no syncs it reports 0 instead of dividing by zero.
        Long avgTime = syncCount == 0 ? 0 : syncTimeCumulative / syncCount;

        result.put(METRICS_KEY_BROKER_SYNC_COUNT, syncCount);
        result.put(METRICS_KEY_BROKER_SYNC_COUNT_TOTAL, prefs.getInt(PREF_SYNC_COUNT_TOTAL, 0));
        result.put(METRICS_KEY_BROKER_SYNC_TIME_AVG, avgTime);
        result.put(METRICS_KEY_BROKERS_TOTAL, knownBrokers.size());
        result.put(METRICS_KEY_BROKERS_ACTIVE, activeBrokersList.size());
        result.put(METRICS_KEY_DEBUGGER_USED, prefs.getBoolean(PREF_DEBUGGER_USED, false));

        log.trace("get returning " + result);
        return result;
    }

    private Preferences prefs() {
        return PreferencesWrapper.getInstance().getPrefs();
    }

    public MessageInterceptor getInterceptor() {
        // Hooks into report sending so the per-report counters restart only after a message has
        // actually been sent.
        return new AroundInterceptor() {
            @Override
            protected void afterSending(ReportMessage message) {
                cleanStatsAfterSending();
            }
        };
    }

    protected synchronized void cleanStatsAfterSending() {
        log.info("cleanStatsAfterSending");
        // Clears only the per-report values; PREF_SYNC_COUNT_TOTAL and PREF_DEBUGGER_USED remain
        // until resetValuesForTesting removes them.
        prefs().remove(PREF_SYNC_COUNT);
        prefs().remove(PREF_BROKERS_ACTIVE);
        prefs().remove(PREF_SYNC_TIME_CUMULATIVE);
        knownBrokers.clear();
        activeBrokersList.clear();
    }

    protected void resetValuesForTesting() {
        cleanStatsAfterSending();
        prefs().remove(PREF_SYNC_COUNT_TOTAL);
        prefs().remove(PREF_DEBUGGER_USED);
    }

    /**
     * Returns a hex-encoded MD5 digest; if no MD5 provider is available, the error surfaces as an
     * unchecked exception.
     */
    private static String getHash(byte[] bytes) {
        try {
            byte[] md5Raw = MessageDigest.getInstance("MD5").digest(bytes);
            return IoUtil.encodeHex(md5Raw);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    // singleton
    private static BrokerStatsPropertiesProvider INSTANCE = null;

    /**
     * Lazily creates the single instance under the class lock, so the constructor reads the stored
     * brokers only once.
     */
    public static synchronized BrokerStatsPropertiesProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BrokerStatsPropertiesProvider();
        }
        return INSTANCE;
    }
}
