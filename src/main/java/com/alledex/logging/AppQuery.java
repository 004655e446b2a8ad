/*
 * Checks, through the PackageManager, whether a package is installed with a launchable entry and
 * fetches its icon as a Bitmap. Both methods are stateless and read only from the Context passed
 * in.
 */
package com.alledex.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;

public class AppQuery {

    public static boolean isAppInstalled (Context context, String mAndroidApp) {
        PackageManager localPackageManager = context.getPackageManager ();
        List < ApplicationInfo > appList = localPackageManager.getInstalledApplications (PackageManager.GET_META_DATA);

        // Packages without a launch intent are skipped, so a package that is installed but has no
        // launcher entry still gives false.
        for (int i = 0, n = appList.size (); i < n; i++) {
            if ((localPackageManager.getLaunchIntentForPackage (appList.get (i).packageName)) != null) {
                if (appList.get (i).packageName.equals (mAndroidApp)) {
                    return true;
                }
            }
        }
        return false;
    }

    //Get android.graphics.Bitmap associated with a packageName
    public static Bitmap getAppIcon (Context context, String packageName) {
        Drawable icon;
        PackageManager pm = context.getPackageManager ();
        try {
            icon = pm.getApplicationIcon (packageName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace ();
            return null;
        }

        // Only bitmap-backed icons convert directly. Any other Drawable type gives null, the same
        // as an unknown package.
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap ();
        }
        return null;
    }

}
