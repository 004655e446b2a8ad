/*
 * Formats the current date as [yyyy-MM-dd] using the default locale.
 */
package com.alledex.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

  public static String getDateStamp () {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("[yyyy-MM-dd]", Locale.getDefault ());
    return simpleDateFormat.format (new Date ());
  }
}
