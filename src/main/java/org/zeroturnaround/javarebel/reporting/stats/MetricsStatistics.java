package org.zeroturnaround.javarebel.reporting.stats;

import java.util.List;
import java.util.Map;

/**
 * Source of redeploy, startup and remote sync statistics, and of per-day summaries.
 */
public interface MetricsStatistics {

	/**
	 * @return average time of redeploy in seconds.
	 */
	float getRedeployLengthInSeconds();

	int getRedeployCountLast30Days();

	int getRedeployCountLast365Days();

	int getRemoteSyncCountLast30Days();

	int getRemoteSyncCountLast365Days();

	/**
	 * Writes new startup to stats storage
	 */
	void writeStartup(boolean isInRemote);

	/**
	 * @return timestamp of last saved redeploy. Can return 0 in case there is
	 *         no redeploys so far.
	 */
	long getLastRedeployTime();

	int getHistoryLengthInDays();

	/**
	 * @return timestamp of first saved redeploy. Can return 0 in case there is
	 *         no redeploys so far.
	 */
	long getFirstSavedRedeploy();

	/**
	 * @return turnaround time in seconds
	 */
	int getTurnaroundTime();

	long getTotalRedeployCount(long beforeTimestamp);

	long getTotalRemoteSyncCount(long beforeTimestamp);

	/**
	 * @return number of redeploys since last heartbeat
	 */
	long getRedeployCountThisHeartbeatInterval();

	/**
	 * Writes new heartbeat to stats storage
	 */
	void writeHeartbeat();

	/**
	 * Writes new redeploy to stats storage
	 */
	void writeReload(String[] normalizedGlobalsRelativeToVfs, boolean isInRemote);

	/**
	 * Writes new remote sync to stats storage
	 */
	void writeRemoteSync();

	/**
	 * Updates application size metrics in stats storage
	 */
	void updateAppInfo();

	/**
	 * Clears storage of used containers
	 */
	void clearUsedContainers();

	/**
	 * @return 2d array where each row has [0] containerType
	 */
	String[][] getUsedContainers();

	/**
	 * @return Value representing number of milliseconds taken by reading stats.
	 */
	long getTimeToReadRedeployStats();

	List<Daily> getDailyStatistics(String sinceDate, long untilDate);

	void initStatsListeners();

	/**
	 * One day of statistics: a date, counters keyed by DailyStatType, and free-form string
	 * properties.
	 */
	public interface Daily {

		int getStat(DailyStatType type);

		Map<String, String> getProperties();

		/**
		 * StatsMessage appends a time to this to build a UTC timestamp, so the date is expected in
		 * yyyy-MM-dd form.
		 */
		String getDate();

		int getStartupCount();

		String getDevelopmentPattern();

		int getAverageTimeByDeploy();

		int getAverageTimeByStart();

		int getAverageTimeSavedByDeploy();

		int getAverageTimeSavedByStart();

	}

	/**
	 * Fixed set of constants. The private constructor prevents other instances, so comparing by
	 * identity works, and toString gives the constant name.
	 */
	public final static class DailyStatType {

		public static final DailyStatType STARTUP = new DailyStatType("STARTUP");
		public static final DailyStatType RELOAD = new DailyStatType("RELOAD");
		public static final DailyStatType RELOADABLE_CLASSES = new DailyStatType("RELOADABLE_CLASSES");
		public static final DailyStatType MAX_HEAP_SIZE = new DailyStatType("MAX_HEAP_SIZE");
		public static final DailyStatType MAX_MEMORY_USED = new DailyStatType("MAX_MEMORY_USED");

		private final String name;

		private DailyStatType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

	}

}
