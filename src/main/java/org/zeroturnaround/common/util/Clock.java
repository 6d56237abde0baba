/*
 * Hides the reading of the current time in milliseconds behind a replaceable interface.
 */
package org.zeroturnaround.common.util;

public interface Clock {

  long currentTimeMillis();
}
