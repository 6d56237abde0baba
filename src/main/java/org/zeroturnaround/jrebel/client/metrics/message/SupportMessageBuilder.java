/*
 * Describes one attempt to send a support bundle as a metrics report. The fields are fixed at
 * construction, either directly or through the nested fluent Builder. build wraps them in a report
 * message whose values are read from those fields whenever loadValues runs. The report's timestamp
 * comes from the clock when it is requested, not from the stored send time.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public class SupportMessageBuilder implements MessageBuilder {
  /**
   * Already formatted by the caller; it is added as a string value with no further conversion.
   */
  private final String sendTimeMixpanelTimestamp;
  private final int usageCount;
  private final Integer zipSizeForMixpanel;
  private final String failureReason;
  private final boolean successful;

  public SupportMessageBuilder(String sendTimeMixpanelTimestamp, int usageCount, Integer zipSizeForMixpanel,
                               String failureReason, boolean successful) {
    this.sendTimeMixpanelTimestamp = sendTimeMixpanelTimestamp;
    this.usageCount = usageCount;
    this.zipSizeForMixpanel = zipSizeForMixpanel;
    this.failureReason = failureReason;
    this.successful = successful;
  }

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    return new ReportMessage(MessageType.IdeSupport, sdkLicenseInfo, userMetadata, jRebelMetadata) {

      @Override
      protected ValueCollection loadValues() {
        final ValueCollection values = new ValueCollection();
        values.add("ide-support.send-time", sendTimeMixpanelTimestamp);
        values.add("ide-support.total-usage-count", usageCount);
        values.add("ide-support.zip-size-kb", zipSizeForMixpanel);
        // The issue text and the success flag are separate values, so one report can carry a
        // reason and a success state together.
        values.add("ide-support.issue", failureReason);
        values.add("ide-support.send-successful", successful);
        return values;
      }

      @Override
      public String getTimestamp() {
        // Taken from the clock when requested, so it reflects the time the report is built rather
        // than sendTimeMixpanelTimestamp.
        return MetricsUtil.toMixPanelTruncatedDateFormat(System.currentTimeMillis());
      }
    };
  }

  /**
   * Each setter returns this so calls can be chained. A setter that is never called leaves the
   * Java default: null for the strings and the zip size, 0 for usageCount, false for successful.
   * Example: new Builder().usageCount(3).build() gives usage count 3, successful false and a null
   * timestamp.
   */
  public static class Builder {
    private String sendTimeMixpanelTimestamp;
    private int usageCount;
    private Integer zipSizeForMixpanel;
    private String failureReason;
    private boolean successful;

    public Builder sendTimeMixpanelTimestamp(String sendTimeMixpanelTimestamp) {
      this.sendTimeMixpanelTimestamp = sendTimeMixpanelTimestamp;
      return this;
    }

    public Builder usageCount(int usageCount) {
      this.usageCount = usageCount;
      return this;
    }

    public Builder zipSizeForMixpanel(Integer zipSizeForMixpanel) {
      this.zipSizeForMixpanel = zipSizeForMixpanel;
      return this;
    }

    public Builder failureReason(String failureReason) {
      this.failureReason = failureReason;
      return this;
    }

    public Builder successful(boolean successful) {
      this.successful = successful;
      return this;
    }

    /**
     * Copies the current field values into a new instance, so later setter calls on this Builder
     * do not change builders already built.
     */
    public SupportMessageBuilder build() {
      return new SupportMessageBuilder(sendTimeMixpanelTimestamp, usageCount, zipSizeForMixpanel, failureReason, successful);
    }
  }
}
