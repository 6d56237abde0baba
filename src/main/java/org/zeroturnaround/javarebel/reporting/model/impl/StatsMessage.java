/*
 * Builds the statistics report for one daily record. loadValues merges the parent's values with
 * those from statsValues. statsValues draws on the daily record, the lifetime totals and container
 * list passed in, preference entries, and several helper utilities. It also has a side effect: it
 * writes the stats.is-first.sent preference, so the first-send marker is reported only once.
 * getTimestamp is overridden to point at the end of the record's day, so the report is dated by
 * that day and not by when it was built.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

public final class StatsMessage extends StatisticsMessage {

	public static final String DATE_FORMAT = "yyyy-MM-dd";

	private final MetricsStatistics.Daily daily;
	private final Preferences preferences;
	private final PreferenceAdapterFactory preferenceAdapter;
	/**
	 * Only the first column of the first row is read, to decide whether the Tomcat timing values
	 * are added.
	 */
	private final String[][] usedContainers;
	private final long reloadCount;
	private final long startupCount;
	private final boolean sentByIde;
	private final Map<String, Object> additionalProperties;

	public StatsMessage(
		Licensing.SDKLicenseInfo info,
		MetricsStatistics.Daily daily,
		String[][] usedContainers,
		long reloadCount,
		long startupCount,
		UserMetadata metadata,
		JRebelMetadata jrebelMetadata,
		Preferences preferences,
		MetricsStatistics statistics,
		boolean sentByIde,
		Map<String, Object> additionalProperties
	) {
		super(MessageType.Stats, info, metadata, jrebelMetadata, statistics);
		this.daily = daily;
		this.usedContainers = usedContainers;
		this.reloadCount = reloadCount;
		this.startupCount = startupCount;
		this.preferences = preferences;
		// Wraps the same preferences object in the factory type. The typed boolean and long
		// preference readers and RemoteStatsUtil both use this wrapper.
		preferenceAdapter = new PreferenceAdapterFactory() {
			@Override
			public Preferences getPrefs() {
				return StatsMessage.this.preferences;
			}
		};
		this.sentByIde = sentByIde;
		this.additionalProperties = additionalProperties;
	}

	@Override
	protected ReportMessage.ValueCollection loadValues() {
		// The parent's common values come first and the stats-specific values follow. Both are
		// rebuilt on every call.
		return ReportMessage.ValueCollection.merge(super.loadValues(), statsValues());
	}

	private ReportMessage.ValueCollection statsValues() {
		ReportMessage.ValueCollection values =  new ReportMessage.ValueCollection();

		values.add("started", String.valueOf(Boolean.TRUE));

		values.add("stats.for-date", getUTCTimestampFor(daily.getDate(), DATE_FORMAT));

		// Calls the parent's timestamp explicitly, so latest-time records when the message was
		// built, not the end-of-day value this class returns from getTimestamp.
		values.add("stats.latest-time", super.getTimestamp());
		values.add("app-size.reloadable-classes", daily.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
		values.add("app-size.max-heap-size", daily.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
		values.add("app-size.max-memory-used", daily.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));
		// The lifetime totals come from the constructor, while reload.count and startup.count
		// below come from the daily record.
		values.add("reload.count-total", String.valueOf(reloadCount));

		int reloadCountDaily = daily.getStat(MetricsStatistics.DailyStatType.RELOAD);
		int startupCountDaily = daily.getStat(MetricsStatistics.DailyStatType.STARTUP);
		values.add("reload.count", reloadCountDaily);
		values.add("startup.count", startupCountDaily);
		values.add("startup.count-total", String.valueOf(startupCount));
		// with no startups the reload count itself is used, avoiding a division by zero
		values.add("reloads-per-startup", startupCountDaily == 0 ? reloadCountDaily : (double) reloadCountDaily / startupCountDaily);
		values.add("startup.time-to-read-redeploy-stats", statistics.getTimeToReadRedeployStats());
		// The deploy and restart timings are added only when the first used container is TOMCAT. A
		// null or empty array skips them, as does the zero-length array from NopMetricsStatistics.
		if (usedContainers != null && usedContainers.length > 0 && "TOMCAT".equals(usedContainers[0][0])) {
			values.add("average-time-by-deploy", daily.getAverageTimeByDeploy());
			values.add("average-time-by-restart", daily.getAverageTimeByStart());
			values.add("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
			values.add("time-saved-by-restart", daily.getAverageTimeSavedByStart());
			values.add("development-pattern", daily.getDevelopmentPattern());
		}

		// Each source below is copied entry by entry into the same collection, in a fixed order
		// that ends with the caller's additionalProperties.
		for (Map.Entry<String, String> entry : daily.getProperties().entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, String> entry : FirstReloadUtil.createPropertiesForStatsMessage(statistics, preferences).entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, String> entry : SpringStatsListener.getSpringStats(preferences).entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, String> entry : JVMLanguageStatsListener.getJvmLangStats(preferences).entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, String> entry : XRebelUtil.getXRebelStats(preferences).entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, String> entry : DebuggerUtil.getDebuggerStats(preferences).entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}

		String eclipseOptVersion = OptimizerUtil.getEclipseOptimizerVersion();
		if (eclipseOptVersion != null) {
			values.add("tools.optimizer-for-eclipse", eclipseOptVersion);
		}
		String intellijOptVersion = OptimizerUtil.getIntellijOptimizerVersion();
		if (intellijOptVersion != null) {
			values.add("tools.optimizer-for-intellij", intellijOptVersion);
		}

		// copy projects-with-jrebel stat only when the license source is not remoting
		if (!info.isLicenseSourceRemoting()) {
			// When the preference has never been written, the value sent is "0".
			values.add("ide.projects-with-jrebel", preferences.get("ide.projects-with-jrebel", "0"));
		}
		readAndAdd("rebel-xml.generated-by", values);
		readAndAdd("rebel-xml.build-tool-version", values);
		readAndAdd("rebel-xml.plugin-version", values);

		// The key is decoded at run time. Only the presence of a stored value is reported, as
		// true; the stored value itself is never sent.
		String lsErrorFootPrintKey = new String(Base64.decodeBase64("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
		String lsErrorFootPrintValue = preferences.get(lsErrorFootPrintKey);
		if (lsErrorFootPrintValue != null) {
			values.add(lsErrorFootPrintKey, Boolean.TRUE);
		}

		// RemoteStatsUtil is given the adapter, not the raw preferences.
		for (Map.Entry<String, Object> entry : RemoteStatsUtil.getStats(preferenceAdapter).entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}

		readAndAdd("ide.startup-scenario", values);

		// The flag is persisted before the value is queued, so later messages see it as set and
		// skip it. Remoting licenses neither send the marker nor set the flag.
		BooleanPreference statsIsFirstSent = preferenceAdapter.getBooleanPref("stats.is-first.sent", false);
		if (!statsIsFirstSent.getValue() && !info.isLicenseSourceRemoting()) {
			statsIsFirstSent.setValue(true);
			values.addTrackOnly("stats.is-first", true);
		}

		// With a null default, the key is left out entirely when the preference is unset.
		values.addIfNotNull("ide.notifications.disabled", preferenceAdapter.getBooleanPref("ide.notifications.disabled", null).getValue());
		readAndAdd("ide.agent.source", values);
		// The preference holds epoch milliseconds. A value of 0, including the default for a
		// missing entry, means nothing is sent.
		long lastIdeProtocolTimestamp = preferenceAdapter.getLongPref("ide-protocol.latest-message", 0L).getValue();
		if (lastIdeProtocolTimestamp > 0) {
			values.add("ide-protocol.latest-message", toUtcTimeString(lastIdeProtocolTimestamp));
		}
		long switchedToNightlyTimestamp = preferenceAdapter.getLongPref("ide.switched-to-nightly", 0L).getValue();
		if (switchedToNightlyTimestamp > 0) {
			values.add("ide.switched-to-nightly", toUtcTimeString(switchedToNightlyTimestamp));
		}
		values.add("stats.sent-by", sentByIde ? "ide" : "agent");
		// additionalProperties must not be null, because it is iterated unconditionally.
		for (Map.Entry<String, Object> entry : additionalProperties.entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}
		readAndAdd("ide.agent.autoswitch.reason", values);
		readAndAddUtcTimeString("ide.agent.autoswitch.time", values);
		readAndAddUtcTimeString("migration.ztlm-automigrated-at", values);

		// Only the LSERVER2 license source reports these two flags, and both fall back to false
		// when unset.
		if (info.getLicenseSource() == Licensing.SDKLicenseInfo.LICENSE_SOURCE_LSERVER2) {
			values.add("license-server.bulk-stats", preferenceAdapter.getBooleanPref("license-server.bulk-stats", false).getValue());
			values.add("ide.ls.autorenew-offline", preferenceAdapter.getBooleanPref("ide.ls.autorenew-offline", false).getValue());
		}

		return values;
	}

	/**
	 * Reads an epoch-millisecond preference and adds it as a UTC time string, but only when it is
	 * positive.
	 */
	private void readAndAddUtcTimeString(String key, ReportMessage.ValueCollection values) {
		long value = preferenceAdapter.getLongPref(key, 0L).getValue();
		if (value > 0) {
			values.add(key, toUtcTimeString(value));
		}
	}

	/**
	 * Copies a raw preference string under the same key, adding nothing when the preference is
	 * absent.
	 */
	private void readAndAdd(String key, ReportMessage.ValueCollection values) {
		values.addIfNotNull(key, preferences.get(key));
	}

	@Override
	public String getTimestamp() {
		// For a daily date D in yyyy-MM-dd form, this gives D followed by T23:59:59.999Z, the last
		// millisecond of that UTC day.
		return daily.getDate() + "T23:59:59.999Z";
	}
}
