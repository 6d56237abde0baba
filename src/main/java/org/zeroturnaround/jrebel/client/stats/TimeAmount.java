/*
 * Immutable span of time held as milliseconds, built only through the hours and minutes factories.
 */
package org.zeroturnaround.jrebel.client.stats;

import java.util.concurrent.TimeUnit;

/**
 * An amount of time, such as "3 hours".
 */
public final class TimeAmount {

  private final long milliseconds;

  private TimeAmount(long milliseconds) {
    this.milliseconds = milliseconds;
  }

  public static TimeAmount hours(int hours) {
    // An int count converted to a long cannot overflow: for example, 3 hours gives 10800000 ms.
    return new TimeAmount(TimeUnit.HOURS.toMillis(hours));
  }

  public static TimeAmount minutes(int minutes) {
    return new TimeAmount(TimeUnit.MINUTES.toMillis(minutes));
  }

  public long toMilliseconds() {
    return milliseconds;
  }
}
