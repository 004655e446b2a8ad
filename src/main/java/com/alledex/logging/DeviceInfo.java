/*
 * Reports device traits from android.os.Build. The Chromebook flag is computed once and cached on
 * first use, while the Huawei checks read Build on every call.
 */
package com.alledex.logging;

import android.os.Build;

public class DeviceInfo {
    private static boolean init = false;
    private static String brand = "";
    private static String model = "";

    private static boolean chromebook = false;

    private static void detectChromebook() {
        // Chromebook models contain the word Chromebook
        chromebook = model.contains ("Chromebook");
    }

    public static void init () {
        brand = android.os.Build.BRAND;
        model = android.os.Build.MODEL;
        init = true;

        detectChromebook();
    }

    /**
     * Clearing the flag makes the next isChromebook call re-read brand and model and detect again.
     */
    public static void reset () {
        init = false;
    }

    public static boolean isChromebook () {
        if (!init) init ();
        return chromebook;
    }

    public static boolean isHuawei () {
        // The match ignores case, so a brand reported as "Huawei" also counts.
        return Build.BRAND.compareToIgnoreCase ("HUAWEI") == 0;
    }

    // Huawei device running Android 8.0 (Oreo)
    public static boolean isHuaweiOreo () {
        if (!isHuawei ()) return false;
        // Only API 26 exactly matches; 8.1 (API 27) returns false.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O; // 26
    }
}
