/*
 * Reads and writes typed values in one private SharedPreferences file through small getters and
 * setters, each tied to a key from Constants. Every call opens the file by PREFS_NAME, and every
 * write commits synchronously, so the value is stored by the time a setter returns. The auto-start
 * and booting flags are stored as the strings "true" and "false", not as booleans, to match what
 * EToosStartReceiver writes; reading a key with a getter of a different type throws
 * ClassCastException.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All methods related to shared preference are arranged here.
 * */
public class Prefs
{
	/**
	 * Must stay equal to the file name that EToosStartReceiver opens directly, or the two stop
	 * sharing data.
	 */
	private static final String PREFS_NAME = "UClassStudentLoginEtoosForHuawei";

	/**
	 * Each private reader looks the file up again instead of caching it, and returns defaultVal
	 * when the key is absent.
	 */
	private static int getIntPref(Context context,
			String key, int defaultVal) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int prefVal = prefs.getInt(key, defaultVal);
		return prefVal;
	}

	private static long getLongPref(Context context,
			String key, long defaultVal) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long prefVal = prefs.getLong(key, defaultVal);
		return prefVal;
	}

	public static String getAutoStart(Context context) {
		// Defaults to "false" when nothing was ever saved, so auto-start stays off until
		// setAutoStart stores "true".
		return getStringPref(context, Constants.AUTO_START_KEY, "false");
	}

	private static String getStringPref(Context context,
			String key, String defaultVal) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String prefVal = prefs.getString(key, defaultVal);
		return prefVal;
	}

	/**
	 * Stored as a long under BOOTING_TIME_KEY; getBootingTime returns 0 when no time was ever set.
	 */
	public static void setBootingTime(Context context, long time) {
		putLongPref(context, Constants.BOOTING_TIME_KEY, time);
	}

	public static void setAutoStart(Context context, String val) {
		putStringPref(context, Constants.AUTO_START_KEY, val);
	}

	public static void setPreventEtcProgram(Context context, boolean val) {
		putBooleanPref(context, Constants.PREVENT_ETC_PROGRAM_KEY, val);
	}

	private static boolean getBooleanPref(Context context,
			String key, boolean defaultVal) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean prefVal = prefs.getBoolean(key, defaultVal);
		return prefVal;
	}

	public static String getBooting(Context context) {
		return getStringPref(context, Constants.BOOTING_KEY, "false");
	}

	public static void setBooting(Context context, String val) {
		putStringPref(context, Constants.BOOTING_KEY, val);
	}


	private static void putIntPref(Context context, 
			String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		// commit blocks until the write is done, so a setter called on the main thread waits for
		// the disk.
		editor.commit();
	}

	private static void putLongPref(Context context, 
			String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	private static void putStringPref(Context context, 
			String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private static void putBooleanPref(Context context,
			String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void setSettingDisabled(Context context, boolean show) {
		putBooleanPref(context, Constants.SETTING_DISABLED_KEY, show);
	}

	public static long getBootingTime(Context context) {
		return getLongPref(context, Constants.BOOTING_TIME_KEY, 0);
	}

	public static void setEtcProgramList(Context context, String etcProgramList) {
		putStringPref(context, Constants.ETC_PROGRAM_LIST_KEY, etcProgramList);
	}

	public static void setNextDayTryDate(Context context, String date) {
		putStringPref(context, Constants.NEXT_DAY_TRY_DATE_KEY, date);
	}

	/**
	 * Defaults to false, so blocking other programs stays off until setPreventEtcProgram(true) is
	 * called.
	 */
	public static boolean isPreventEtcProgram(Context context) {
		return getBooleanPref(context, Constants.PREVENT_ETC_PROGRAM_KEY, false);
	}

	public static String getEtcProgramList(Context context) {
		return getStringPref(context, Constants.ETC_PROGRAM_LIST_KEY, "");
	}

	public static String getNextDayTryDate(Context context) {
		return getStringPref(context, Constants.NEXT_DAY_TRY_DATE_KEY, "");
	}

	/**
	 * Follows the same default-false rule as isPreventEtcProgram.
	 */
	public static boolean isSettingDisabled(Context context) {
		return getBooleanPref(context, Constants.SETTING_DISABLED_KEY, false);
	}
}
