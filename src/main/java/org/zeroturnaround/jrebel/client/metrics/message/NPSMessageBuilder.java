/*
 * Carries one survey answer into a metrics report: the score, how many times the survey was shown,
 * and when it was submitted. build wraps these captured fields in a report message that computes
 * its values and timestamp when the report asks for them.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public class NPSMessageBuilder  implements MessageBuilder {
  private final Integer score;
  private final Integer showingCount;
  private final long timeSubmitted;

  public NPSMessageBuilder(Integer score, Integer showingCount, long timeSubmitted) {
    this.score = score;
    this.showingCount = showingCount;
    this.timeSubmitted = timeSubmitted;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo info, UserMetadata ideMetadata, JRebelMetadata jrebelMetadata) {
    return new ReportMessage(MessageType.Nps, info, ideMetadata, jrebelMetadata) {
      @Override
      protected ValueCollection loadValues() {
        final ValueCollection values = new ValueCollection();
        values.add("nps.score", score);
        values.add("nps.showing-count", showingCount);
        // The submission time uses the short date format, while the timestamp below uses the
        // truncated format of the current time, so the two values can differ.
        values.add("nps.time-submitted", MetricsUtil.toMixPanelShortDateFormat(timeSubmitted));
        return values;
      }

      @Override
      public String getTimestamp() {
        // Read at the moment getTimestamp is called, not at submission, so a report sent later
        // carries the later time.
        return MetricsUtil.toMixPanelTruncatedDateFormat(System.currentTimeMillis());
      }
    };
  }
}
