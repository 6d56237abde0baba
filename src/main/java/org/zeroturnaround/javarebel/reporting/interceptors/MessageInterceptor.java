package org.zeroturnaround.javarebel.reporting.interceptors;

/**
 * Hook around the sending of a message.
 */
public interface MessageInterceptor {
}
