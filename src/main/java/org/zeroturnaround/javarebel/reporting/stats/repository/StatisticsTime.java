package org.zeroturnaround.javarebel.reporting.stats.repository;

/**
 * Clock of the statistics. A day id counts days since the epoch, and days begin at local midnight.
 */
public interface StatisticsTime {

  long getCurrentDayId();

  long getCurrentTimestamp();

  long getDayIdFromUTCTime(long time);

  long getUTCTimeFromDayId(long dayId);
}
