/*
 * Implements Clock with the JVM's wall clock, System.currentTimeMillis.
 */
package org.zeroturnaround.common.util;

public class SystemClock implements Clock {

  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
