/*
 * Has no layout of its own; it makes sure the app holds usage-access permission and then closes.
 * onCreate exits unless UClassClientService is running, the "Type" extra is "UsageState", the
 * device needs the check and access is missing. Otherwise checkUsageAccess shows a dialog that
 * cannot be dismissed. Its OK button posts MSG_REQUEST_ACCESS, which opens the system usage-access
 * settings with request code 2. On return, onActivityResult posts MSG_CHECK_ACCESS, so the dialog
 * returns until access is granted and the activity finishes.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alledex.uclassclientloginetoosforhuawei.service.UClassClientService;

public class UsageStateSetting extends Activity
{
	private static final String TAG = "UsageStateSetting";

	private UsageHandler handler = null;
	
	@SuppressLint("NewApi")
	private boolean hasUsageStatsPermission(Context context) {
	    AppOpsManager appOps = (AppOpsManager) context
	            .getSystemService(Context.APP_OPS_SERVICE);
	    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
	            android.os.Process.myUid(), context.getPackageName());
	    return (mode == AppOpsManager.MODE_ALLOWED);
	}
	
	private final class UsageHandler extends Handler {
		public static final int MSG_REQUEST_ACCESS = 13;
		public static final int MSG_CHECK_ACCESS = 14;

		public UsageHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_ACCESS:
				// Clears duplicate queued requests, such as those from repeated taps, so settings
				// opens once per check.
				handler.removeMessages(MSG_REQUEST_ACCESS);
				requestUsageAccess();
				break;
			case MSG_CHECK_ACCESS:
				checkUsageAccess();
				break;
			default:
				break;
			}
		}
	}
	private void exitSetting() {
		finishActivity();
	}
	private void finishActivity() {
		finish();
	}
	/**
	 * This gate is shared by onCreate, checkUsageAccess and openUsageSettings. Before Lollipop the
	 * usage-stats app-op does not exist, and model T108 is excluded, so on those devices the check
	 * is skipped.
	 */
	private boolean needsUsageCheck(Context context) 
	{
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
	    {
	        return false;
	    }
	    return !Build.MODEL.equals("T108");// not on model T108
	}
	private void checkUsageAccess() {
		// Drops queued duplicate checks so that one return from settings produces only one dialog.
		handler.removeMessages(UsageHandler.MSG_CHECK_ACCESS);
		
		// Open dialog if permission not available
		if (needsUsageCheck(UsageStateSetting.this)
				&& !hasUsageStatsPermission(UsageStateSetting.this))
		{				
			AlertDialog customDialog = new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage(getString(R.string.need_usagestats_msg))
			.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					handler.sendEmptyMessage(UsageHandler.MSG_REQUEST_ACCESS);
				}						
			}).create();
			
			// With both flags set, neither the back button nor an outside tap closes the dialog,
			// so OK is the only way on.
			customDialog.setCanceledOnTouchOutside(false);
			customDialog.setCancelable(false);
			customDialog.show();
		} else {
			onUsageAccessGranted();
			
			finishActivity();
		}
	}

	@SuppressLint("NewApi")
	private boolean openUsageSettings(Context context) {
		if (!needsUsageCheck(context)) {
			return false;
		}
		if (!hasUsageStatsPermission(context)) {
			Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
			// REORDER_TO_FRONT brings an existing settings activity forward instead of stacking
			// another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			try {
				// The result always comes back with code 2, whatever the user chose;
				// onActivityResult does not read resultCode.
				startActivityForResult(intent, 2); // onActivityResult
				return true;
			} catch (Exception e) {
			}
		}
		// Reached when access is already granted or the settings screen could not be started; in
		// either case nothing further is posted.
		return false;
	}
	private  boolean requestUsageAccess () {
		return openUsageSettings(UsageStateSetting.this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// This class never starts an activity with code 1; only code 2 comes from
		// openUsageSettings.
		case 1: // 권한요청 //미사용.
			break;
		case 2: // usageStats 권한
			handler.sendEmptyMessage(UsageHandler.MSG_CHECK_ACCESS);
			break;
		}
	}
	private void onUsageAccessGranted() {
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
			handler = new UsageHandler(getMainLooper());
		}

		// Evaluates the same three conditions that checkUsageAccess tests again, so the dialog
		// opens only when access is truly missing.
		if (hideType.equals("UsageState") && needsUsageCheck(UsageStateSetting.this)
				&& !hasUsageStatsPermission(UsageStateSetting.this))
		{
			checkUsageAccess();
		}
		else
		{
			exitSetting();
		}	
	}

}
