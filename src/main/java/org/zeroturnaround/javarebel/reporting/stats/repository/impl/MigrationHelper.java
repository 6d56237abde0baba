/*
 * Replays each redeploy time from the legacy text file into the repository. Each time adds one
 * reload to its day and one to the total, and widens the first and last redeploy times to include
 * it. The work ends with a commit whatever happened.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

/**
 * Imports the legacy statistics file javarebel.stats, a text file with the time (epoch ms) of one
 * redeploy on each line, into the repository and commits it.
 */
public class MigrationHelper {

  private static final Logger log = LoggerFactory.getLogger(MigrationHelper.class);

  private final StatisticsRepository repository;
  private final File metadataDir;
  private final StatisticsTime time;

  public MigrationHelper(StatisticsRepository repository, File metadataDir, StatisticsTime time) {
    this.repository = repository;
    this.metadataDir = metadataDir;
    this.time = time;
  }

  public void migrate() {
    try {
      for (String line : Files.readAllLines(new File(metadataDir, "javarebel.stats").toPath(), StandardCharsets.UTF_8)) {
        // Blank lines are skipped; other lines are trimmed and must be a whole decimal number of
        // milliseconds.
        if (line.trim().isEmpty()) {
          continue;
        }
        long redeploy = Long.parseLong(line.trim());
        repository.incrementDailyField(time.getDayIdFromUTCTime(redeploy), DailyFieldId.RELOAD_COUNT, 1);
        repository.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 1);
        long first = repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
        if (first == 0 || redeploy < first) {
          repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, redeploy);
        }
        if (redeploy > repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP)) {
          repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, redeploy);
        }
      }
    } catch (IOException | NumberFormatException e) {
      // A missing file or a bad number stops the loop, but what the earlier lines added stays and
      // is committed below.
      log.warn("Legacy statistics migration failed", e);
    }
    // stats.bin is written even when nothing was read, so the migration runs once
    repository.commit();
  }
}
