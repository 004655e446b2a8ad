package com.alledex.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

  public static String getDateStamp () {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("[yyyy-MM-dd]", Locale.getDefault ());
    Date currentTime_2 = new Date ();
    return simpleDateFormat.format (currentTime_2);
  }
}
