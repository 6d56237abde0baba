package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The end of the trial whose footprint is on this machine: 14 days after it was activated.
 */
class c {
  static final int TRIAL_DAYS = 14;

  /** Null when there is no footprint; a footprint that can't be read throws. */
  static Calendar b() throws Exception {
    String activated = bi.c();
    if (activated == null)
      return null;
    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    Calendar end = Calendar.getInstance();
    end.setTime(utcFormat.parse(activated));
    end.add(Calendar.DAY_OF_MONTH, TRIAL_DAYS);
    return end;
  }
}
