/*
 * Wraps Toast.makeText for short messages. The last show time is static, so the spacing holds
 * across all instances, and each new instance resets it.
 */
package com.alledex.logging;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

public class ToastHelper {
  private static long lastShownTime = 0;
  private static final int DELAY_MS = 2000; // 2.0 seconds

  // on Android 8.0 and later toasts are spaced at least DELAY_MS apart;
  // a toast that comes too soon is posted with a delay

  public ToastHelper () {
    lastShownTime = 0;
  }

  public boolean showToast (Context context, String message) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      toastIt (context, message);
      return true;
    }
    // If the last toast was 500 ms ago, delay is 1500 and this toast is posted 1500 ms later. A
    // delay of exactly 0 also takes the posted path.
    final long delay = DELAY_MS - (System.currentTimeMillis () - lastShownTime);
    if (delay < 0) {
      toastIt (context, message);
      lastShownTime = System.currentTimeMillis ();
      return true;
    } else {
      // Recording the future show time makes a third quick call wait behind the deferred one.
      lastShownTime = System.currentTimeMillis () + delay;
      new Handler ().postDelayed (new Runnable () {
        @Override
        public void run () {
          try {
            toastIt (context, message);
          } catch (Exception e) {
          }
        }
      }, delay);
    }
    return false;
  }

  private void toastIt (Context context, String message) {
    Toast.makeText (context, message, Toast.LENGTH_SHORT).show ();
  }

}
