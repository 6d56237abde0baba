package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Initialises the backend it wraps when the first message is sent, not when it is created.
 */
public class LazyInitMessageBackendDecorator implements MessageBackend {

  private final MessageBackend delegate;
  private boolean initialized;

  public LazyInitMessageBackendDecorator(MessageBackend delegate) {
    this.delegate = delegate;
  }

  @Override
  public void sendMessage(ReportMessage message) throws IOException {
    synchronized (this) {
      if (!initialized) {
        delegate.init();
        initialized = true;
      }
    }
    delegate.sendMessage(message);
  }
}
