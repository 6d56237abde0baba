package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

/**
 * Days of the default time zone, so that a day id and the yyyy-MM-dd date that
 * RepositoryMetricsStatistics formats for it agree.
 */
public class StatisticsTimeImpl implements StatisticsTime {

  private static final long DAY = TimeUnit.DAYS.toMillis(1);

  @Override
  public long getCurrentDayId() {
    return getDayIdFromUTCTime(getCurrentTimestamp());
  }

  @Override
  public long getCurrentTimestamp() {
    return System.currentTimeMillis();
  }

  @Override
  public long getDayIdFromUTCTime(long time) {
    return Math.floorDiv(time + TimeZone.getDefault().getOffset(time), DAY);
  }

  @Override
  public long getUTCTimeFromDayId(long dayId) {
    return dayId * DAY - TimeZone.getDefault().getOffset(dayId * DAY);
  }
}
