/*
 * Values of the rebel.log.level setting, matched by their upper-cased name.
 */
package org.zeroturnaround.jrebel.client.config;

public enum LogLevel {
  OFF,
  INFO,
  TRACE
}
