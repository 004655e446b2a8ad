/*
 * Trampoline activity with no UI. It reads the stored setting flag, launches MainActivity only
 * when that flag is true, opens a uclasshelper deep link that reflects the flag, and then finishes
 * at once. Both launches swallow their failures, so a missing target does not crash it.
 */
package com.alledex.uclassclientloginetoosforhuawei.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alledex.uclassclientloginetoosforhuawei.Constants;
import com.alledex.uclassclientloginetoosforhuawei.MainActivity;
import com.alledex.uclassclientloginetoosforhuawei.Prefs;

public class TargetStartActivity extends Activity {
    private static final String TAG = "TargetStartActivity";

    /**
     * Returns false without launching when the flag is false. Otherwise it returns true even if
     * startActivity threw, because the exception is ignored.
     */
    private boolean startMainActivity(boolean isNewSettingDisabled) {
        if (!isNewSettingDisabled) {
            return false;
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra(Constants.CALLER_KEY, Constants.HELPER_KEY);
        try {
            startActivity(mainIntent);
        }
        catch (Exception ex) {

        }
        return true;
    }

    private boolean openSettingsUri(boolean isNewSettingDisabled) {
        boolean returns = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // With DEFAULT and BROWSABLE, any activity that handles the uclasshelper scheme from a
        // link can resolve this intent. If none does, startActivity throws and the method returns
        // false.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(buildSettingsUri(isNewSettingDisabled)));
        try {
            startActivity(intent);
            returns = true;
        }
        catch (Exception ex) {
            returns = false;
        }
        return returns;
    }

    private String buildSettingsUri(boolean isNewSettingDisabled) {
        return "uclasshelper://setting?OnOff=" + (isNewSettingDisabled ? "true" : "false");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }
        boolean isNewSettingDisabled = Prefs.isSettingDisabled(this);
        startMainActivity(isNewSettingDisabled);
        // The deep link is opened whatever the flag is, after MainActivity when the flag is true.
        // The return values of both calls are ignored.
        openSettingsUri(isNewSettingDisabled);
        finish();
    }
}
