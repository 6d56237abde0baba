package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements every statistics method as a no-op: readers get zeros, an empty list or an empty
 * array, and writers do nothing. MetricsStatisticsProvider returns it when the real statistics
 * cannot be created, so callers keep working with empty data.
 */
public class NopMetricsStatistics implements MetricsStatistics {

	/**
	 * One unmodifiable empty list is shared by every call to getDailyStatistics, so callers cannot
	 * add to it.
	 */
	private final List<Daily> empty = Collections.unmodifiableList(new ArrayList<Daily>());

	public void clearUsedContainers() {
	}

	public long getFirstSavedRedeploy() {
		return 0;
	}

	public long getLastRedeployTime() {
		return 0;
	}

	public int getHistoryLengthInDays() {
		return 0;
	}

	public long getRedeployCountThisHeartbeatInterval() {
		return 0;
	}

	public float getRedeployLengthInSeconds() {
		return 0f;
	}

	public int getRedeployCountLast30Days() {
		return 0;
	}

	public int getRemoteSyncCountLast30Days() {
		return 0;
	}

	@Override
	public int getRemoteSyncCountLast365Days() {
		return 0;
	}

	public int getTurnaroundTime() {
		return 0;
	}

	public long getTimeToReadRedeployStats() {
		return 0;
	}

	public long getTotalRedeployCount(long beforeTimestamp) {
		return 0;
	}

	public long getTotalRemoteSyncCount(long beforeTimestamp) {
		return 0;
	}

	public String[][] getUsedContainers() {
		// A zero-length array, so callers that index row 0 must check the length first.
		return new String[0][];
	}

	public void updateAppInfo() {
	}

	public int getRedeployCountLast365Days() {
		return 0;
	}

	public void writeHeartbeat() {
	}

	public void writeReload(String[] normalizedGlobalsRelativeToVfs, boolean isInRemote) {
	}

	public void writeRemoteSync() {
	}

	public void writeStartup(boolean isInRemote) {
	}

	/**
	 * The arguments are ignored, and the same empty list is returned for any range.
	 */
	public List<Daily> getDailyStatistics(String sinceDate, long untilDate) {
		return empty;
	}

	public void initStatsListeners() {
	}

}
