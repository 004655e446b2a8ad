/*
 * Stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager (the SDK is not served).
 * It is a licence service that can't be had here, so activation always refuses: it sends the
 * licence-status broadcast that the real service sends, with result type 800 (activation)
 * and error code 201 (invalid licence).
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager
{
	public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
	public static final int RESULT_TYPE_ACTIVATION = 800;
	public static final int ERROR_INVALID_LICENSE = 201;

	private final Context context;

	private KnoxEnterpriseLicenseManager(Context context)
	{
		this.context = context;
	}

	public static KnoxEnterpriseLicenseManager getInstance(Context context)
	{
		return new KnoxEnterpriseLicenseManager(context);
	}

	/**
	 * licenseKey is ignored and the refusal is broadcast at once; the real manager first validates
	 * the key with Knox servers.
	 */
	public void activateLicense(String licenseKey)
	{
		Intent intent = new Intent(ACTION_LICENSE_STATUS);
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", RESULT_TYPE_ACTIVATION);
		intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", ERROR_INVALID_LICENSE);
		intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
		context.sendBroadcast(intent);
	}
}
