/*
 * Startup-type report message that adds the first startup time and the total startup count to the
 * base statistics values.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Reports a startup: when the first one was, and how many there have been.
 */
public class StartupMessage extends StatisticsMessage {

  private final long firstStartupTime;
  private final long startupCount;

  public StartupMessage(Licensing.SDKLicenseInfo info, long firstStartupTime, long startupCount,
      UserMetadata udm, JRebelMetadata rbm, MetricsStatistics ms) {
    super(MessageType.Startup, info, udm, rbm, ms);
    this.firstStartupTime = firstStartupTime;
    this.startupCount = startupCount;
  }

  @Override
  protected ValueCollection loadValues() {
    // The first time is formatted by the inherited toUtcTimeString, and the count is turned into a
    // decimal string, e.g. 42 becomes "42", unlike the boolean values that other messages add.
    return ValueCollection.merge(super.loadValues(), new ValueCollection()
        .add("startup.first-time", toUtcTimeString(firstStartupTime))
        .add("startup.count-total", String.valueOf(startupCount)));
  }
}
