/*
 * Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager (the SDK is not served).
 * Only the member the app calls. It reports a fixed Knox API level, 30 (Knox 3.x),
 * so the app takes its KnoxEnterpriseLicenseManager path.
 */
package com.samsung.android.knox;

public class EnterpriseDeviceManager
{
	public static final int KNOX_API_LEVEL = 30;

	public static int getAPILevel()
	{
		return KNOX_API_LEVEL;
	}
}
