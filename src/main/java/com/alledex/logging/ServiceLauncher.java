/*
 * Starts a service with the call that suits the running Android version, so callers need no
 * version check of their own.
 */
package com.alledex.logging;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceLauncher {

  // a service started from the background must be a foreground service on Android 8.0 and later
  public static void start (Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService (intent);
    } else {
      context.startService (intent);
    }
  }
}
