package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Delivers messages to a collector. An IOException means the message may be sent again later.
 */
public interface MessageBackend {

  /**
   * Prepares the backend; {@link LazyInitMessageBackendDecorator} calls it once, before the first
   * message.
   */
  default void init() {
  }

  void sendMessage(ReportMessage message) throws IOException;
}
