/*
 * Holds the timestamp of the latest foreground event ApkUpdateThread has read; 0 means none has
 * been read yet.
 */
package com.alledex.uclassclientloginetoosforhuawei.service;

class UsageState {
	public String lastPackage;
	public long lastEventTime;
}
