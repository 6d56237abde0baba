package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Used to filter out messages that otherwise would be sent to mixpanel.
 */
public interface MetricsFilter {

  boolean shouldDiscardMessage(ReportMessage message);

  /**
   * Discard all messages whose licence comes from a remoting source.
   */
  MetricsFilter FILTER_REMOTE = new MetricsFilter() {
    @Override
    public boolean shouldDiscardMessage(ReportMessage message) {
      Licensing.SDKLicenseInfo info = message.getLicenseInfo();
      // Messages without licence info are kept.
      return info != null && info.isLicenseSourceRemoting();
    }
  };

  /**
   * Do not send messages that contain PII without permission from user
   */
  MetricsFilter PII_CONSENT_FILTER = new MetricsFilter() {
    @Override
    public boolean shouldDiscardMessage(ReportMessage message) {
      // The property is read on every call, so consent changes apply without rebuilding the
      // filter.
      switch (message.getType()) {
        case Nps:
        case IdeSupport:
          // Unset counts as no consent, so these message types are dropped by default.
          return !RebelConf.getBooleanOrDefault("rebel.give_pii_consent", false);
        default:
          return false;
      }
    }
  };
}
