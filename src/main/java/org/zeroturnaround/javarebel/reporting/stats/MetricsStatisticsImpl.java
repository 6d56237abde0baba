/*
 * Wires the repository-backed statistics to the stats.bin file in the given folder and to the
 * default-time-zone clock.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.io.File;

import org.zeroturnaround.javarebel.reporting.stats.repository.impl.RepositoryMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsRepositoryImpl;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsTimeImpl;

/**
 * Statistics read from the stats.bin in the given folder.
 */
public class MetricsStatisticsImpl extends RepositoryMetricsStatistics {

  public MetricsStatisticsImpl(File baseDir, boolean isLegacy) {
    super(baseDir, new StatisticsRepositoryImpl(new File(baseDir, "stats.bin")), new StatisticsTimeImpl());
  }

  /**
   * @return all redeploys ever recorded
   */
  public long getTotalRedeployCount() {
    // Delegates with the current time as the point up to which redeploys are counted.
    return getTotalRedeployCount(System.currentTimeMillis());
  }
}
