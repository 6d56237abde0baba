package org.zeroturnaround.javarebel.reporting.model;

/**
 * The agent that the messages report on.
 */
public class JRebelMetadata {

  public final String core;
  public final String version;
  public final String logLevel;

  /**
   * The fourth value is not reported by any message.
   */
  public JRebelMetadata(String core, String version, String logLevel, String home) {
    this.core = core;
    this.version = version;
    this.logLevel = logLevel;
  }
}
