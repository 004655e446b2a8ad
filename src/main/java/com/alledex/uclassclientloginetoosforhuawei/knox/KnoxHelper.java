/*
 * Decides once, when the class loads, whether Knox is usable. It also sends license activation to
 * the Knox license manager that matches the device's Knox API level.
 */
package com.alledex.uclassclientloginetoosforhuawei.knox;

import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

public class KnoxHelper {
    private static final String TAG = "a";
    private static final int KNOX_API_LEVEL = 24;

    static {
        int isRooted = 0;
        try {
            // If launching su does not throw, an su binary is reachable, and the device is then
            // treated as not supporting Knox.
            Runtime.getRuntime().exec("su");
            isRooted = 1;
        }
        catch (Exception ex) {
        }
        if (isRooted == 0) {
            boolean isSdkVersionOk = (Build.VERSION.SDK_INT < 17) ? false : true;
            // Otherwise support needs the brand "samsung", ignoring case, and SDK 17 or higher.
            // For example, a samsung device on SDK 16 gets false.
            knoxSupported = (Build.BRAND.compareToIgnoreCase("samsung") != 0 || !isSdkVersionOk) ? false : true;
        }
        else {
            knoxSupported = false;
        }
    }

    public static void activateLicense2(Context context, String key) {
        // Example: Knox API level 24 or above uses KnoxEnterpriseLicenseManager, while level 23
        // falls back to EnterpriseLicenseManager.
        if (isKnoxApiAvailable()) {
            KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(key);
        }
        else {
            EnterpriseLicenseManager.getInstance(context).activateLicense(key);
        }
    }

    /**
     * There is no initializer here, so the value set by the static block above is kept.
     */
    private static boolean knoxSupported;
    public static boolean isKnoxSupported() {
        return knoxSupported;
    }

    public static int getApiLevel() {
        return EnterpriseDeviceManager.getAPILevel();
    }

    public static boolean isKnoxApiAvailable() {
        return (getApiLevel() < KNOX_API_LEVEL) ? false : true;
    }

}
