/*
 * Report message of the Multicast type that adds nothing of its own: it does not override
 * loadValues, so it carries only the values its base class loads.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Multicast event with the base statistics values only.
 */
public class MulticastMessage extends StatisticsMessage {

  public MulticastMessage(Licensing.SDKLicenseInfo info, UserMetadata udm, JRebelMetadata rbm, MetricsStatistics ms) {
    super(MessageType.Multicast, info, udm, rbm, ms);
  }
}
