/*
 * Robolectric tests of the app's background parts: UClassClientService answering broadcasts and
 * binder calls, the DeviceAdminSetting and UsageStateSetting activities, TargetStartActivity, boot
 * handling, Knox licence-status messages, and MainActivity's screen, shutdown and lifecycle
 * cleanup. Broadcasts are handled on the main looper, so every sendBroadcast is followed by
 * ShadowLooper.idleMainLooper() before anything is asserted. The setting activities finish at once
 * unless the service runs, which is why several tests call startService() first. The MainActivity
 * tests go through startMainActivity so the activity has reached its device-admin request before
 * its receivers are exercised.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.alledex.uclassclientloginetoosforhuawei.activity.TargetStartActivity;
import com.alledex.uclassclientloginetoosforhuawei.knox.DeviceAdmin;
import com.alledex.uclassclientloginetoosforhuawei.knox.KnoxHelper;
import com.alledex.uclassclientloginetoosforhuawei.service.UClassClientService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class SystemJobsTest extends AppTest
{
	private ServiceController<UClassClientService> startService()
	{
		// Only the TeacherId extra is given; startCommand(0, 1) passes flags 0 and startId 1.
		return Robolectric.buildService(UClassClientService.class, new Intent().putExtra("TeacherId", "teacher1")).create().startCommand(0, 1);
	}

	/** MainActivity past the IP check, waiting for the device admin. */
	private MainActivity startMainActivity() throws Exception
	{
		startSchoolService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A non-null result means the activity got as far as asking for device admin, which the
		// test treats as having passed the IP check.
		assertNotNull(awaitStarted(activity, 10, action(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)));
		return activity;
	}

	private Intent nextStarted()
	{
		// getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
		// call yields the next launch in order, or null once the queue is empty.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void clientServiceAnswersTheHelper() throws Exception
	{
		ServiceController<UClassClientService> controller = startService();
		app.sendBroadcast(new Intent(Constants.REQUEST_ACTION).putExtra(Constants.IS_RUNNING_KEY, "?"));
		ShadowLooper.idleMainLooper();
		// The recorded broadcasts include the request itself, so the filter keeps only
		// RESPONSE_ACTION; get() throws, failing the test, if the service sent no reply.
		Intent response = shadowOf(app).getBroadcastIntents().stream().filter(intent -> Constants.RESPONSE_ACTION.equals(intent.getAction())).findFirst().get();
		// The running state comes back as the string "true", not as a boolean extra.
		assertEquals("true", response.getStringExtra(Constants.IS_RUNNING_KEY));

		// A DEVICE_ADMIN_WAIT_KEY request makes the service open DeviceAdminSetting with Type
		// "DeviceAdmin".
		app.sendBroadcast(new Intent(Constants.REQUEST_ACTION).putExtra(Constants.DEVICE_ADMIN_WAIT_KEY, "1"));
		ShadowLooper.idleMainLooper();
		Intent setting = nextStarted();
		assertEquals(DeviceAdminSetting.class.getName(), setting.getComponent().getClassName());
		assertEquals("DeviceAdmin", setting.getStringExtra("Type"));

		// The binder returned by onBind is wrapped through the AIDL stub, so isRunning() and
		// getStatus() are checked through the interface.
		IStudentAidlInterface student = IStudentAidlInterface.StudentAidlStub.asInterface(controller.get().onBind(new Intent()));
		assertTrue(student.isRunning());
		assertEquals(Constants.STATE_ON, student.getStatus());
		controller.destroy();
		// destroy() clears the static running flag that the other tests rely on.
		assertFalse(UClassClientService.isRunning());
	}

	@Test
	public void deviceAdminSettingAsksUntilTheAdminIsActive()
	{
		// If the service is not running, DeviceAdminSetting finishes without asking for anything.
		assertTrue(Robolectric.buildActivity(DeviceAdminSetting.class, new Intent().putExtra("Type", "DeviceAdmin")).setup().get().isFinishing());

		ServiceController<UClassClientService> service = startService();
		DeviceAdminSetting setting = Robolectric.buildActivity(DeviceAdminSetting.class, new Intent().putExtra("Type", "DeviceAdmin")).setup().get();
		Intent request = shadowOf(setting).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		// The request names the app's DeviceAdmin receiver and carries the explanation text that
		// the system dialog shows.
		assertEquals(new ComponentName(app, DeviceAdmin.class), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(app.getString(R.string.device_admin_active_text), request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
		assertFalse(setting.isFinishing());

		// The admin is marked active in the shadow policy manager before the result is delivered;
		// the test expects the activity to finish only once the admin is active.
		shadowOf((DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
		// receiveResult delivers the request's result to the activity's onActivityResult, and the
		// looper is idled so that any posted finish() runs.
		shadowOf(setting).receiveResult(request, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertTrue(setting.isFinishing());
		service.destroy();
	}

	@Test
	public void usageStateSettingAsksForUsageAccessUntilGranted()
	{
		startService();
		// MODE_IGNORED stands for usage access not granted, which makes the activity show the
		// need_usagestats dialog.
		allowUsageAccess(AppOpsManager.MODE_IGNORED);
		UsageStateSetting setting = Robolectric.buildActivity(UsageStateSetting.class, new Intent().putExtra("Type", "UsageState")).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.need_usagestats_msg), shadowOf(dialog).getMessage());
		// The dialog's positive button sends the user to the system usage-access settings screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(setting).getNextStartedActivity().getAction());

		allowUsageAccess(AppOpsManager.MODE_ALLOWED);
		// Once access is MODE_ALLOWED, the activity finishes as soon as it is set up.
		assertTrue(Robolectric.buildActivity(UsageStateSetting.class, new Intent().putExtra("Type", "UsageState")).setup().get().isFinishing());
	}

	@Test
	public void targetStartActivityOpensTheSettingLink()
	{
		Robolectric.buildActivity(TargetStartActivity.class, new Intent()).setup();
		// By default TargetStartActivity opens only the helper's setting link, with OnOff=false,
		// and launches nothing after it.
		assertEquals("uclasshelper://setting?OnOff=false", nextStarted().getDataString());
		assertNull(nextStarted());

		Prefs.setSettingDisabled(app, true);
		Robolectric.buildActivity(TargetStartActivity.class, new Intent()).setup();
		// With the setting disabled, the link carries OnOff=true and is followed by MainActivity
		// with Caller "Helper", in that order.
		assertEquals("uclasshelper://setting?OnOff=true", nextStarted().getDataString());
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("Helper", main.getStringExtra("Caller"));
	}

	@Test
	public void bootMarksTheBootAndStartsTheAppWhenAutoIsOn()
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// A boot always stores Booting as "true", but it starts no activity while auto-start is
		// off.
		assertEquals("true", Prefs.getBooting(app));
		assertNull(nextStarted());

		// Auto-start is stored as the string "true".
		Prefs.setAutoStart(app, "true");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	private Intent licenseStatus(int resultType, int errorCode)
	{
		// This builds the same KNOX_LICENSE_STATUS broadcast that the KnoxEnterpriseLicenseManager
		// stub sends, aimed at the app's package, so each case can choose its own result type and
		// error code.
		return new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS").setPackage(app.getPackageName())
			.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", resultType)
			.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", errorCode)
			.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
	}

	@Test
	public void knoxLicenseResultsBecomeMessages() throws Exception
	{
		MainActivity activity = startMainActivity();
		app.sendBroadcast(licenseStatus(800, 999));
		ShadowLooper.idleMainLooper();
		// Result type 800 with an error code the app does not know gives the generic message,
		// formatted with the code as a string and the status "fail".
		assertEquals(app.getString(R.string.err_kpe_code_unknown, "999", "fail"), ShadowToast.getTextOfLatestToast());

		app.sendBroadcast(licenseStatus(802, 0));
		ShadowLooper.idleMainLooper();
		// Result type 802 with error 0 is a successful deactivation, which only shows a toast and
		// leaves the activity running.
		assertEquals(app.getString(R.string.kpe_deactivated_succesfully), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		KnoxHelper.activateLicense2(app, "licence-key");
		ShadowLooper.idleMainLooper();
		// The expected invalid-licence toast matches the 800/201 broadcast sent by the
		// KnoxEnterpriseLicenseManager stub, and it also finishes the activity.
		assertEquals(app.getString(R.string.err_kpe_licence_invalid_license), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenOffHoldsAPartialWakeLockAndShutdownExits() throws Exception
	{
		MainActivity activity = startMainActivity();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		// The latest wake lock after screen-off is the partial lock the screen receiver takes,
		// identified by its tag.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertEquals("wakelock::ScreenOff", shadowOf(lock).getTag());
		assertTrue(lock.isHeld());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		// Screen-on releases that lock but leaves the activity running; only the shutdown
		// broadcast below finishes it.
		assertFalse(lock.isHeld());
		assertFalse(activity.isFinishing());

		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingMainActivityReleasesItsLocksAndScreenReceiver() throws Exception
	{
		startSchoolService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(awaitStarted(controller.get(), 10, action(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)));
		// This lock is taken while the activity is being set up, before any screen broadcast is
		// sent.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// The lifecycle is driven in order, since Robolectric needs pause and stop to come before
		// destroy; destroy must release the lock and unregister the screen-off receiver.
		controller.pause().stop().destroy();
		assertFalse(lock.isHeld());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
	}
}
