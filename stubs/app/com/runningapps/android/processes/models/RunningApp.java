/*
 * Part of the small working replacement for the com.runningapps.android.processes library:
 * one running app, by its package name.
 */
package com.runningapps.android.processes.models;

public class RunningApp
{
	public String packageName;

	public RunningApp(String packageName)
	{
		this.packageName = packageName;
	}
}
