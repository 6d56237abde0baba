/*
 * Lazily holds one shared MetricsStatistics and one shared repository behind a class-wide lock.
 * Both are rebuilt when the current repository reports unloaded changes. Building the statistics
 * first obtains the repository through getStatisticsRepository, so a stale repository is replaced
 * before the new statistics wrap it. If building fails, a no-op implementation is returned
 * instead. A new repository may first import data from the older stats file.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.MigrationHelper;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsTimeImpl;

public class MetricsStatisticsProvider {

	private static final Logger log = LoggerFactory.getLogger(MetricsStatisticsProvider.class);
	private static MetricsStatistics statistics;
	private static StatisticsRepositoryImpl statisticsRepository;

	public static synchronized MetricsStatistics getInstance() {
		// Staleness is judged by the repository, not by the statistics object. A repository that
		// has changed forces a fresh statistics instance.
		if (statistics == null || notUp2Date(statisticsRepository)) {
			statistics = createMetricsStatistics();
		}
		return statistics;
	}

	public static synchronized StatisticsRepository getStatisticsRepository() {
		if (statisticsRepository == null || notUp2Date(statisticsRepository)) {
			statisticsRepository = createRepo();
		}
		return statisticsRepository;
	}

	private static boolean notUp2Date(StatisticsRepositoryImpl repo) {
		// A null repository counts as up to date. The null checks in the two getters handle first
		// creation.
		return repo != null && repo.hasUnLoadedChanges();
	}

	private static MetricsStatistics createMetricsStatistics() {
		try {
			File metadata = RebelFileLayout.getPreferredMetaDataDir();
			// Re-enters the same class lock, so it may replace a stale repository before the
			// statistics are built on it.
			StatisticsRepository repo = getStatisticsRepository();
			return new RepositoryMetricsStatistics(metadata, repo, new StatisticsTimeImpl());
		} catch (Exception e) {
			log.warn("Metrics creation failed", e);
			// Any exception during creation is logged and replaced by a no-op implementation. The
			// null field is set to it, so it is cached until the repository reports changes.
			return new NopMetricsStatistics();
		}
	}

	private static StatisticsRepositoryImpl createRepo() {
		StatisticsRepositoryImpl repo = new StatisticsRepositoryImpl(getStatsFile());
		// Migration runs on every newly built repository, but it returns early unless stats.bin is
		// missing and the old file exists.
		migrateStats(repo);
		return repo;
	}

	private static void migrateStats(StatisticsRepository repo) {
		File statisticsFile = getStatsFile();
		// Once stats.bin exists, the old data is never imported again.
		if (statisticsFile.exists()) {
			return;
		}
		File metadata = RebelFileLayout.getPreferredMetaDataDir();
		File oldStatistics = new File(metadata, "javarebel.stats");

		if (!oldStatistics.exists()) {
			return; // no prev data
		}

		MigrationHelper helper = new MigrationHelper(repo, metadata, new StatisticsTimeImpl());
		helper.migrate();
	}

	private static File getStatsFile() {
		return new File(RebelFileLayout.getPreferredMetaDataDir(), "stats.bin");
	}

}
