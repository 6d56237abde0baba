package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.util.Map;

/**
 * Stored statistics: counters per day, string properties per day and common counters. Changes are
 * kept in memory until {@link #commit()}.
 */
public interface StatisticsRepository {

  long getDailyField(long dayId, DailyFieldId field, long def);

  long getDailyField(long dayId, DailyFieldId field);

  void setDailyField(long dayId, DailyFieldId field, long value);

  void incrementDailyField(long dayId, DailyFieldId field, long delta);

  long getCommonField(CommonFieldId field);

  void setCommonField(CommonFieldId field, long value);

  void incrementCommonField(CommonFieldId field, long delta);

  /**
   * The day's properties; the map is live, so what is put in it is stored on the next commit.
   */
  Map<String, String> getDailyProperties(long dayId);

  boolean isDailyInfoExists(long dayId);

  /**
   * @return milliseconds it took to read the stored statistics
   */
  long getLoadTimeInMillis();

  void commit();
}
