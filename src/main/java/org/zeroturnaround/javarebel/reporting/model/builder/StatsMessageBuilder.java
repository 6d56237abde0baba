/*
 * Fluent builder that gathers, through chained setters, the pieces of one day's stats message and
 * turns them into a StatsMessage when build is called. Every setter returns this, so calls can be
 * chained in any order. build needs daily and stats to be set, since it dereferences both. It also
 * derives the total reload count itself from the stored statistics, keyed to the time parsed from
 * the daily's date.
 */
package org.zeroturnaround.javarebel.reporting.model.builder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Collects what the stats message of one day needs and builds it.
 */
public class StatsMessageBuilder implements MessageBuilder {

  private MetricsStatistics.Daily daily;
  private String[][] usedContainers;
  private Preferences preferences;
  private MetricsStatistics stats;
  private List<MetricsStatistics.Daily> dailies;
  private long startupCount;
  private boolean sendByIde;
  /**
   * Empty by default, so a builder that never sets extra properties still hands the message a
   * non-null map.
   */
  private Map<String, Object> additionalProperties = Collections.emptyMap();

  public StatsMessageBuilder setDaily(MetricsStatistics.Daily daily) {
    this.daily = daily;
    return this;
  }

  public MetricsStatistics.Daily getDaily() {
    return daily;
  }

  public StatsMessageBuilder setUsedContainers(String[][] usedContainers) {
    this.usedContainers = usedContainers;
    return this;
  }

  public StatsMessageBuilder setPreferences(Preferences preferences) {
    this.preferences = preferences;
    return this;
  }

  public StatsMessageBuilder setStats(MetricsStatistics stats) {
    this.stats = stats;
    return this;
  }

  public StatsMessageBuilder setDailies(List<MetricsStatistics.Daily> dailies) {
    this.dailies = dailies;
    return this;
  }

  public StatsMessageBuilder setStartupCount(long startupCount) {
    this.startupCount = startupCount;
    return this;
  }

  public StatsMessageBuilder setSendByIde(boolean sendByIde) {
    this.sendByIde = sendByIde;
    return this;
  }

  public StatsMessageBuilder setAdditionalProperties(Map<String, Object> additionalProperties) {
    this.additionalProperties = additionalProperties;
    return this;
  }

  /**
   * The total reload count is the one at the end of the message's day.
   */
  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    long reloadCount;
    try {
      // Parses the day's date string into epoch milliseconds, using the message date pattern in
      // the US locale; a new SimpleDateFormat is made on each call because instances are not
      // thread-safe.
      long dayStart = new SimpleDateFormat(StatsMessage.DATE_FORMAT, Locale.US).parse(daily.getDate()).getTime();
      reloadCount = stats.getTotalRedeployCount(dayStart);
    } catch (ParseException e) {
      // A date that does not match the pattern falls back to the count as of now instead of
      // failing the build.
      reloadCount = stats.getTotalRedeployCount(System.currentTimeMillis());
    }
    return new StatsMessage(info, daily, usedContainers, reloadCount, startupCount, userMetadata, jRebelMetadata,
        preferences, stats, sendByIde, additionalProperties);
  }
}
