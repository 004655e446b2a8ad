/*
 * Stand-in for the Samsung Knox SDK's EnterpriseLicenseManager (the SDK is not served).
 * It is a licence service that can't be had here, so activation always refuses: it sends the
 * licence-status broadcast that the real service sends, with status "fail" and error code 201
 * (invalid licence).
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager
{
	public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
	public static final int ERROR_INVALID_LICENSE = 201;

	private final Context context;

	private EnterpriseLicenseManager(Context context)
	{
		this.context = context;
	}

	public static EnterpriseLicenseManager getInstance(Context context)
	{
		return new EnterpriseLicenseManager(context);
	}

	/**
	 * licenseKey is ignored and refusal is immediate; the real manager first validates the key
	 * with Knox servers.
	 */
	public void activateLicense(String licenseKey)
	{
		Intent intent = new Intent(ACTION_LICENSE_STATUS);
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
		intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", ERROR_INVALID_LICENSE);
		context.sendBroadcast(intent);
	}
}
