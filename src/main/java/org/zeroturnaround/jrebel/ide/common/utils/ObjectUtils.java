package org.zeroturnaround.jrebel.ide.common.utils;

public enum ObjectUtils {
  ;

  /** The value, or the replacement when the value is null. */
  public static <T> T notNullable(T value, T replacement) {
    return value != null ? value : replacement;
  }
}
