/*
 * Configured-type report message that adds two values to the base statistics values: the first
 * configuration time, formatted as a UTC time string by the inherited helper, and whether a
 * directory is monitored.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Reports that the agent was configured: when it first was, and whether a directory is monitored.
 */
public class ConfiguredMessage extends StatisticsMessage {

  private final long firstConfiguredTime;
  private final boolean isDirectoryMonitored;

  public ConfiguredMessage(Licensing.SDKLicenseInfo info, long firstConfiguredTime, boolean isDirectoryMonitored,
      UserMetadata udm, JRebelMetadata rbm, MetricsStatistics ms) {
    super(MessageType.Configured, info, udm, rbm, ms);
    this.firstConfiguredTime = firstConfiguredTime;
    this.isDirectoryMonitored = isDirectoryMonitored;
  }

  @Override
  protected ValueCollection loadValues() {
    // The boolean is added as it is, while the time goes through toUtcTimeString; both are merged
    // with the base values from super.loadValues.
    return ValueCollection.merge(super.loadValues(), new ValueCollection()
        .add("configured.first-time", toUtcTimeString(firstConfiguredTime))
        .add("configured.directory-monitored", isDirectoryMonitored));
  }
}
