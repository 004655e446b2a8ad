/*
 * Has no layout of its own; it asks the user to make DeviceAdmin an active device administrator
 * and then closes. onCreate exits at once unless UClassClientService is running and the "Type"
 * extra is "DeviceAdmin"; otherwise requestAdmin checks the admin state and, if admin is not
 * active, opens the system add-admin screen. When that screen returns, onActivityResult posts
 * MSG_REQUEST_ADMIN, so requestAdmin checks again on the main looper. The prompt therefore repeats
 * until admin is active. The static isAdminPending lets other code see that a prompt is
 * outstanding.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alledex.uclassclientloginetoosforhuawei.knox.DeviceAdmin;
import com.alledex.uclassclientloginetoosforhuawei.service.UClassClientService;

public class DeviceAdminSetting  extends Activity
{
	private static final String TAG = "DeviceAdminSetting";
	
    /**
     * Set while the system prompt is showing, and cleared when admin becomes active or when this
     * activity is destroyed.
     */
    static public boolean isAdminPending = false;
	
	private AdminHandler handler = null;
	
	private DevicePolicyManager policyManager = null;
	private ComponentName adminComponent = null;

	public static final int REQUEST_ADMIN_CODE = 1;
	private final class AdminHandler extends Handler {
		public static final int MSG_WAIT_ADMIN = 13;
		public static final int MSG_REQUEST_ADMIN = 15;

		public AdminHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_ADMIN:
				requestAdmin();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ADMIN_CODE:
			// re-check the admin state after the system screen returns
			handler.sendEmptyMessage(AdminHandler.MSG_REQUEST_ADMIN);
			break;

		default:
			break;
		}
	}
	private void onAdminActive() {
	}
	private void requestAdmin()
	{
        // Drops any queued retry so that stale messages cannot trigger a second check right after
        // this one.
        handler.removeMessages(AdminHandler.MSG_REQUEST_ADMIN);

        if (adminComponent == null)
        	adminComponent = new ComponentName(DeviceAdminSetting.this, DeviceAdmin.class);

        if (policyManager == null)
            policyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (isAdminActive()) {
            isAdminPending = false;
            onAdminActive();
            closeSetting();
            return;
        }

        isAdminPending = true;
        launchAddAdminIntent();
	}
    boolean isAdminActive () {
        // Returns false, instead of throwing, until both lazily created fields exist.
        return adminComponent != null && policyManager!=null && policyManager.isAdminActive(adminComponent);
    }
    void launchAddAdminIntent() {
    	Intent intent;
        try {
            intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_active_text));
            // The result returns to onActivityResult under REQUEST_ADMIN_CODE whether the user
            // accepts or declines, which drives the re-check loop.
            startActivityForResult(intent, REQUEST_ADMIN_CODE);
        } catch (Exception e) {

        }
    }
	private void closeSetting() {
		finish();
	}
	private void exitSetting(){
		closeSetting();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!UClassClientService.isRunning()) {
			exitSetting();
			return;
		}

		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this));

		String hideType = getIntent().getStringExtra("Type");

		// set up the handler
		if (handler == null) {
			handler = new AdminHandler(getMainLooper());
		}

		// On a fresh instance, adminComponent and policyManager are still null, so isAdminActive
		// is false here and the prompt path runs whenever Type is "DeviceAdmin".
		if (hideType.equals("DeviceAdmin") && !isAdminActive())
		{
			requestAdmin();
		}
		else
		{
			exitSetting();
		}	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Reset here so the flag does not stay set if the activity closes while a prompt is open.
		isAdminPending = false;
	}


}
