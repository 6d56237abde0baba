/*
 * Reports an alias issue: the common statistics values plus a reason that appears only in the
 * track properties.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class AliasIssueMessage extends StatisticsMessage {

  private final String reason;

  public AliasIssueMessage(Licensing.SDKLicenseInfo info, String reason, UserMetadata udm, JRebelMetadata rbm, MetricsStatistics ms) {
    super(MessageType.AliasIssue, info, udm, rbm, ms);
    this.reason = reason;
  }

  @Override
  protected ValueCollection loadValues() {
    return ValueCollection.merge(super.loadValues(), aliasValues());
  }

  private ValueCollection aliasValues() {
    ValueCollection values = new ValueCollection();
    // Marked track-only, so getIdentifyProperties omits it; a null reason is still stored as a key
    // with a null value.
    values.addTrackOnly("reason", reason);
    return values;
  }

}
