package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Called after a message was sent.
 */
public interface MessagingCallback {

  void callback(ReportMessage message);
}
