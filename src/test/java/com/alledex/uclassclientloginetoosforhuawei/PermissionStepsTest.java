/*
 * Drives MainActivity through its consent steps. One path goes from saved auto-connect settings
 * straight to starting UClassClientService. Refusing device admin or screen capture ends the app,
 * and missing storage permission, overlay or usage access each bring up a dialog. Each step is
 * reached by granting everything before it with the AppTest helpers and answering started
 * activities with receiveResult.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.alledex.uclassclientloginetoosforhuawei.service.UClassClientService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

public class PermissionStepsTest extends AppTest
{
	/**
	 * Both storage permissions, requested and answered together.
	 */
	private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private String awaitDialogMessage() throws InterruptedException
	{
		// If no dialog appears within five seconds, the next line throws instead of failing an
		// assertion.
		waitFor(5, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void autoConnectSkipsTheFormAndStartsTheServiceAfterTheCaptureConsent() throws Exception
	{
		// Saved settings with auto set to true make MainActivity skip the login form, so
		// mainLayout is never inflated.
		prefs().edit().putString("LastRsIpAddress", "127.0.0.1").putString("LastRsPort", "7000").putString("TeacherId", "teacher1")
			.putString("StudentNumber", "17").putString("StudentName", "Kim").putString("auto", "true").commit();
		grantAll();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(activity.findViewById(R.id.mainLayout));

		// In auto-connect mode a cancelled consent only brings the request back; without auto, the
		// next test shows that cancelling ends the app.
		shadowOf(activity).receiveResult(awaitCapture(activity), Activity.RESULT_CANCELED, null);
		Intent capture = awaitCapture(activity);
		assertNotNull(capture);
		Intent consent = new Intent("consent");
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, consent);

		// The activity finishes and hands the saved login values and the consent result to the
		// service as extras.
		assertTrue(waitFor(5, activity::isFinishing));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UClassClientService.class.getName(), service.getComponent().getClassName());
		Bundle extras = service.getExtras();
		assertEquals("127.0.0.1", extras.getString("LastRsIpAddress"));
		assertEquals("7000", extras.getString("LastRsPort"));
		assertEquals("teacher1", extras.getString("TeacherId"));
		assertEquals("17", extras.getString("StudentNumber"));
		assertEquals("Kim", extras.getString("StudentName"));
		assertEquals(Activity.RESULT_OK, extras.getInt("ActivityResultCode"));
		assertEquals("consent", ((Intent)extras.getParcelable("ActivityResultData")).getAction());
	}

	@Test
	public void refusedDeviceAdminOrScreenCaptureEndsTheApp() throws Exception
	{
		startSchoolService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tablet is registered, so the first step is the device-admin request; cancelling it
		// finishes the activity at once.
		Intent admin = awaitStarted(activity, 10, action(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN));
		shadowOf(activity).receiveResult(admin, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());

		grantAll();
		// With admin now granted, the next step is capture consent, and cancelling it also ends
		// the app.
		MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(refused).receiveResult(awaitCapture(refused), Activity.RESULT_CANCELED, null);
		assertTrue(refused.isFinishing());
	}

	@Test
	public void storageOverlayAndUsageAccessAreAskedFor() throws Exception
	{
		startSchoolService();
		grantAll();
		shadowOf(app).denyPermissions(STORAGE);
		MainActivity activity = startPastScreenCapture();
		// Denied storage is asked for again; the loop answers up to five requests, until the app
		// shows its explanation dialog instead.
		for(int i = 0; i < 5 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
		{
			assertTrue(waitFor(5, () -> shadowOf(activity).getLastRequestedPermission() != null));
			activity.onRequestPermissionsResult(MainActivity.REQUEST_STORAGE_PERMISSION, STORAGE, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
			waitFor(1, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		}
		assertEquals(app.getString(R.string.need_application_permission_write_storage_allow_msg), awaitDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button opens this app's own details page in Settings.
		Intent settings = awaitStarted(activity, 1, action(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		// Each later part removes one more obstacle, so the first grant still missing decides the
		// dialog: overlay first, then usage access.
		ShadowAlertDialog.reset();
		shadowOf(app).grantPermissions(STORAGE);
		ShadowSettings.setCanDrawOverlays(false);
		startPastScreenCapture();
		assertEquals(app.getString(R.string.need_overlay_msg), awaitDialogMessage());

		ShadowAlertDialog.reset();
		ShadowSettings.setCanDrawOverlays(true);
		allowUsageAccess(AppOpsManager.MODE_IGNORED);
		startPastScreenCapture();
		assertEquals(app.getString(R.string.need_usagestats_msg), awaitDialogMessage());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
