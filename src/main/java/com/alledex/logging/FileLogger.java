/*
 * Buffers timestamped log lines in memory and appends them to a per-day file in the U-Class folder
 * of external storage. Construction creates the folder, deletes older logs with the same suffix
 * and fixes the file name to today's date, and that name stays in use even past midnight. addLine
 * fills the buffer and flush drains it through writeLine, which can also be called directly. File
 * errors are ignored.
 */
package com.alledex.logging;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// writes buffered, timestamped log lines to a dated log file in external storage
public class FileLogger {
  private static final String TAG = "FileLogger";
  private static final int MAX_LINES = 100;
  private static final String DEFAULT_SUFFIX = "_Log.txt";
  private static final String LOG_DIR = Environment.getExternalStorageDirectory () + File.separator + "U-Class";
  private int maxLines = MAX_LINES;
  private File logFile = null;
  private String suffix = DEFAULT_SUFFIX;
  private List<String> lines = new ArrayList<String> ();

  public FileLogger () {
    initLogFile ();
  }

  public FileLogger (String oSuffix) {
    if (!oSuffix.equals ("")) suffix = oSuffix;
    initLogFile ();
  }

  private void cleanOldLogs (File directory) {
    if (directory == null) return;

    File files[] = directory.listFiles ();
    if (files == null) return;

    // today's and yesterday's logs are kept
    String todays_date_stamp = dateForOffset (0) + suffix;
    String yesterdays_date_stamp = dateForOffset (-1) + suffix;
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      String fileName = file.getName ();
      // The suffix must appear after the first character of the name. With the default suffix, any
      // yyyy-MM-dd_Log.txt file dated other than today or yesterday is deleted.
      if (fileName.indexOf (suffix) > 0) {
        if (!todays_date_stamp.equals (fileName) && !yesterdays_date_stamp.equals (fileName)) {
          // delete can fail, ignore it
          try {
            file.delete ();
          } catch (Exception e) {
          } // catch
        } // date did not match stamp
      } //wrong suffix
    }
  }

  private void initLogFile () {
    File logDir = new File (LOG_DIR);
    if (!logDir.exists ()) logDir.mkdirs ();

    cleanOldLogs (logDir);

    if (logFile == null) logFile = new File (LOG_DIR + "/" + dateForOffset (0) + suffix);
    logDir = null;
  }

  //region date and time stamps

  public String timestamp () {
    SimpleDateFormat sdf = new SimpleDateFormat ("[yyyy-MM-dd HH:mm:ss]", Locale.getDefault ());
    return sdf.format (new Date ());
  } // timestamp

  public String dateForOffset (int offset) {
    SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault ());
    Calendar cal = Calendar.getInstance ();
    // Calendar.add rolls over month and year, so an offset of -1 on the first of a month gives the
    // previous month's last day.
    if (offset != 0) cal.add (Calendar.DATE, offset);
    return sdf.format (cal.getTime ());
  } // dateForOffset

  //endregion

  public void addLine (String oLine) {
    if (lines == null) return;
    // The oldest line is dropped only once the list already exceeds maxLines, so the buffer tops
    // out at maxLines + 1 lines (101 by default).
    if (lines.size () > maxLines) lines.remove (0);
    lines.add (timestamp () + oLine);
  } // addLine

  public void writeLine (String oLine, boolean truncateFile) {
    if (logFile == null) return;
    String ts = new SimpleDateFormat ("[MM-dd HH:mm:ss]", Locale.getDefault ()).format (new Date ());
    // Lines that came from addLine already carry a full timestamp, so flushed lines get this short
    // stamp in front of that one.
    oLine = ts + oLine + "\n";
    try {
      // Truncating replaces the file contents with a single space, and the appended line then
      // follows it.
      if (truncateFile) {
        FileOutputStream fos = new FileOutputStream (logFile);
        fos.write (" ".getBytes ());
        fos.close ();
        fos = null;
      } // we are starting off
      RandomAccessFile ra = new RandomAccessFile (logFile, "rw");
      ra.seek (logFile.length ());
      ra.write (oLine.getBytes ());
      ra.close ();
      ra = null;
    } catch (Exception ex) {
      // log file not accessible, so ignore
    }
  } // writeLine

  public void flush (boolean truncateFile) {
    if (lines == null) return;
    int numLines = lines.size ();
    if (numLines == 0) return;

    // ensure we have a log file
    if (logFile == null) initLogFile ();
    for (int i = 0; i < numLines; i++) {
      // Only the first buffered line may truncate, so one flush replaces the file with the whole
      // buffer rather than keeping just its last line.
      writeLine (lines.get (i), truncateFile && i == 0);
    } // loop

    lines.clear ();
  } // flush

  public String getPath () {
    if (logFile == null) return "";
    return logFile.toString ();
  } // getPath

  public String getName () {
    if (logFile == null) return "";
    return logFile.getName ();
  } // getName

} // class FileLogger
