/*
 * Connectivity-type report message that carries the base statistics values plus one flag,
 * connectivity.offline, telling whether activation happened offline.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Reports whether a trial was activated online or offline.
 */
public class ConnectivityMessage extends StatisticsMessage {

  private final boolean isOffline;

  public ConnectivityMessage(Licensing.SDKLicenseInfo info, boolean isOffline, UserMetadata udm, JRebelMetadata rbm, MetricsStatistics ms) {
    super(MessageType.Connectivity, info, udm, rbm, ms);
    this.isOffline = isOffline;
  }

  @Override
  protected ValueCollection loadValues() {
    // Merges the inherited values with the single offline flag, added as a boolean rather than a
    // string.
    return ValueCollection.merge(super.loadValues(), new ValueCollection().add("connectivity.offline", isOffline));
  }
}
