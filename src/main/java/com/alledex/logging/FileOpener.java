/*
 * Opens a file in another app with an ACTION_VIEW intent whose MIME type comes from the file's
 * extension. Internet shortcut files are the exception: their target address is read out and
 * opened instead. The String overloads build a File and delegate to the File version, which
 * returns quietly for null or non-regular files.
 */
package com.alledex.logging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileOpener {
  private static final String TAG = "FileOpener";

  public static void open (Context context, final String filename) {
    File file = new File (filename);
    try {
      open (context, file);
    } finally {
      file = null;
    }
  }

  public static void open (final Context context, final String path, final String fileName) {
    File file = new File (path, fileName);
    try {
      open (context, file);
    } finally {
      file = null;
    }
  }

  public static void open (final Context context, final File file) {

    if (file == null) return;
    if (!file.isFile ()) return;

    Intent intent;
    MimeTypeMap map = MimeTypeMap.getSingleton ();

    // With no dot, lastIndexOf returns -1 and pos becomes 0, so the whole name is taken as the
    // extension. "Report.PDF" gives "pdf".
    int pos = file.getName ().lastIndexOf ('.') + 1;
    String ext = file.getName ().substring (pos).toLowerCase ();

    if (ext.equals ("website") || ext.equals ("url")) {
      openUrlShortcut (context, file);
      return;
    }

    String type = map.getMimeTypeFromExtension (ext);
    if (type == null) {
      type = "*/*";
    }

    intent = new Intent (Intent.ACTION_VIEW);
    intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);

    Uri data;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      // before Nougat
      data = Uri.fromFile (file);
    } else {
      // share the file through a content uri from the app's FileProvider
      data = FileProvider.getUriForFile (context, context.getPackageName () + ".fileprovider", file);

      intent.addFlags (Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    intent.setDataAndType (data, type);
    context.startActivity (intent);
  }

  public static void openUrlShortcut (final Context context, final File file) {
    try {
      FileInputStream fstream = new FileInputStream (file);
      BufferedReader breader = new BufferedReader (new InputStreamReader (fstream));
      String URL = "";
      // internet shortcut files carry the target in a "URL=" line;
      // a bare "http://" line is accepted as well

      while (true) {
        String strLine = breader.readLine ();
        if (strLine == null) break;
        if (strLine.indexOf ("URL=") == 0) {
          URL = strLine.substring (4);
          break;
        } else if (strLine.indexOf ("http://") == 0) {
          URL = strLine;
        }
      }
      fstream.close ();
      breader = null;
      fstream = null;
      if (URL.length () > 0) {
        Intent intent = new Intent (Intent.ACTION_VIEW);
        intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData (Uri.parse (URL));
        context.startActivity (intent);
      }
    } catch (IOException e) {
      // The IOException leaves this method unchecked, so callers need no throws clause but can
      // still receive it.
      throw sneakyThrow (e);
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original checked exception is thrown as is. The
    // RuntimeException return type exists only so callers can write throw.
    throw (T) thrown;
  }
}
