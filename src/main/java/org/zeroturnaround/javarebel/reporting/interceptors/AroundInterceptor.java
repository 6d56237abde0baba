package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Interceptor with a step that runs after a message was sent.
 */
public abstract class AroundInterceptor implements MessageInterceptor {

  protected void afterSending(ReportMessage message) {
  }
}
