/*
 * Holds the shared string keys for SharedPreferences entries and intent extras, the broadcast
 * action names, and small integer codes for state and mode. Prefs and EToosStartReceiver read and
 * write the preference keys, so changing a value here orphans data already stored under the old
 * key.
 */
package com.alledex.uclassclientloginetoosforhuawei;

public class Constants {
	public static final String AUTO_START_KEY = "auto";
	public static final String BOOTING_KEY = "booting";
	public static final String BOOTING_TIME_KEY = "bootingtime";
	public static final String ETC_PROGRAM_LIST_KEY = "etcprogramlist";
	public static final String PREVENT_ETC_PROGRAM_KEY = "preventetcprogram";
	public static final String NEXT_DAY_TRY_DATE_KEY = "nextdaytrydate";
	public static final String SETTING_DISABLED_KEY = "settingdisabled";

	public static final String ON_OFF_KEY = "OnOff";
	public static final String CALLER_KEY = "Caller";
	public static final String HELPER_KEY = "Helper";
	
	public static final String RESPONSE_ACTION = "com.alledex.uclasshelper.broadcast.response"; // for broadcast
	public static final String REQUEST_ACTION = "com.alledex.uclasshelper.broadcast.request"; // for broadcast
	
	public static final String DEVICE_ADMIN_WAIT_KEY = "DeviceAdminWait";
	public static final String IS_RUNNING_KEY = "IsRunning";


	/**
	 * Three states: STATE_UNSET (-1) marks a state never set, which keeps it apart from off (0)
	 * and on (1).
	 */
	public final static int STATE_UNSET = -1;
	public final static int STATE_OFF = 0;
	public final static int STATE_ON = 1;

	public final static int MODE_ONE = 1;
	public final static int MODE_TWO = 2;
	public final static int MODE_THREE = 3;
}
