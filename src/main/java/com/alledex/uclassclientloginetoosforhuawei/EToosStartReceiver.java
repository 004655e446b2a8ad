/*
 * Handles BOOT_COMPLETED: it logs the boot, records in the shared preference file that a boot
 * happened, and launches MainActivity only when the auto-start preference is the string "true".
 * Any other action is only logged.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alledex.logging.FileLogger;

public class EToosStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			Log.i("U-Class", "[StartReceiver] action null") ;
			return;
		}
		
		Log.i("U-Class", "[StartReceiver]" + action);
		
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i("U-Class", "[StartReceiver]BOOT_COMPLETED received");
			
			new FileLogger().writeLine("BOOT_COMPLETED Received", false);
			
			// Uses the same file name as Prefs.PREFS_NAME, so Prefs.getBooting and getAutoStart
			// read back what is written here.
			SharedPreferences prefs = context.getSharedPreferences("UClassStudentLoginEtoosForHuawei", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(Constants.BOOTING_KEY, "true");
			editor.putString("IsBootingCheckService", "true");
			// commit writes synchronously, so the flags are stored before the auto check and
			// before onReceive returns.
			editor.commit(); 
			
			String auto = prefs.getString(Constants.AUTO_START_KEY, "false");
			
			new FileLogger().writeLine("BOOT_COMPLETED auto:" + auto, false);
			
			if (!auto.equals("true")) {
				//만약 설정이 자동시작을 안하는 상태면 실행을 안함.
				return;
			}
			
	        Intent booting = new Intent(context, MainActivity.class);
	        // A receiver context has no task of its own, so NEW_TASK is required to start an
	        // activity from it.
	        booting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(booting); 
		}
        
	}
}
