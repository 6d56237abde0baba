package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time formats of the metrics events, in UTC.
 */
public class MetricsUtil {

  /**
   * @return e.g. "2024-05-01T13:45:10", the form of date properties
   */
  public static String toMixPanelShortDateFormat(long time) {
    return format("yyyy-MM-dd'T'HH:mm:ss", time);
  }

  /**
   * @return e.g. "2024-05-01T13:45:10Z", the event time cut to whole seconds
   */
  public static String toMixPanelTruncatedDateFormat(long time) {
    return format("yyyy-MM-dd'T'HH:mm:ss'Z'", time);
  }

  private static String format(String pattern, long time) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(time);
  }
}
