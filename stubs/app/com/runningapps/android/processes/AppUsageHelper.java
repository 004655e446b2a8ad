/*
 * Small working replacement for the com.runningapps.android.processes library (not served
 * under that name): lists the packages of the running app processes through ActivityManager.
 */
package com.runningapps.android.processes;

import android.app.ActivityManager;
import android.content.Context;

import com.runningapps.android.processes.models.RunningApp;

import java.util.ArrayList;
import java.util.List;

public class AppUsageHelper
{
	public static List<RunningApp> getRunningApps(Context context)
	{
		List<RunningApp> apps = new ArrayList<RunningApp>();
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = (manager == null) ? null : manager.getRunningAppProcesses();

		if(processes == null) {
			return apps;
		}
		for(ActivityManager.RunningAppProcessInfo process : processes)
		{
			String[] packages = (process.pkgList == null) ? new String[] { process.processName } : process.pkgList;

			for(String packageName : packages) {
				apps.add(new RunningApp(packageName));
			}
		}
		return apps;
	}
}
