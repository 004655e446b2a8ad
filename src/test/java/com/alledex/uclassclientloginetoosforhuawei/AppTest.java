package com.alledex.uclassclientloginetoosforhuawei;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.view.View;

import com.alledex.uclassclientloginetoosforhuawei.knox.DeviceAdmin;
import com.alledex.uclassclientloginetoosforhuawei.service.UClassClientService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import schoolservice.SchoolServiceStandIn;

/** A HUAWEI tablet on Wi-Fi; the app's threads are stopped and its static state reset after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	/**
	 * Package of the helper app, looked up through AppQuery and faked by installHelper.
	 */
	protected static final String HELPER = "com.alledex.uclasshelperforetoos";
	// one external storage for the whole run, as on a device: the app keeps its folders in static fields
	private static Path storage;

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	protected SchoolServiceStandIn service;
	protected Application app;
	private Thread.UncaughtExceptionHandler previousHandler;

	@Before
	public void setUpTablet() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		if(storage == null) {
			storage = Files.createTempDirectory("uclass-storage");
		}
		ShadowEnvironment.setExternalStorageDirectory(storage);
		// Only the top level is cleared, because File.delete fails on a subfolder that still has
		// files in it.
		File[] files = uclassDir().listFiles();
		for(int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		ShadowBuild.setBrand("HUAWEI");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// the school service is unreachable unless a test starts the stand-in: a closed local port
		try(ServerSocket closed = new ServerSocket(0)) {
			// The socket closes when the block ends, so nothing listens on that port and requests
			// fail to connect.
			useProxy(closed.getLocalPort());
		}
	}

	@After
	public void tearDownTablet() throws Exception
	{
		// Restored first, because some tests replace the default handler.
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		if(service != null) {
			service.stop();
		}
		// Only threads whose class lies in the app's package are stopped. Each is stopped through
		// a stopThread or requestStop method found by reflection, private ones included, and is
		// then given three seconds to end.
		for(Thread thread : Thread.getAllStackTraces().keySet())
		{
			if(!thread.getClass().getName().startsWith("com.alledex.uclassclientloginetoosforhuawei.")) {
				continue;
			}
			for(Method method : thread.getClass().getDeclaredMethods())
			{
				if(method.getName().equals("stopThread") || method.getName().equals("requestStop")) {
					method.setAccessible(true);
					method.invoke(thread);
				}
			}
			thread.join(3000);
		}
		// Static state that would otherwise carry over into the next test.
		MainActivity.handler = null;
		ReflectionHelpers.setStaticField(UClassClientService.class, "running", false);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	protected static void useProxy(int port)
	{
		// HttpURLConnection and other clients that honour these standard properties send http
		// requests to this local port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The school-service stand-in, started with this tablet registered. */
	protected void startSchoolService() throws IOException
	{
		// Port 0 lets the system pick a free port, which getPort reads back; the service's data
		// files live in the rule's temporary folder.
		service = new SchoolServiceStandIn(0, data.getRoot());
		useProxy(service.getPort());
		// Registers this tablet by its Wi-Fi address, the MAC the device reports and its brand.
		write("ips.txt", "127.0.0.1");
		write("macs.txt", "02:00:00:00:00:00");
		write("companies.txt", "HUAWEI");
	}

	protected void write(String name, String text) throws IOException
	{
		// Replaces any earlier content, so a test can change the service's answers between steps.
		Files.write(new File(data.getRoot(), name).toPath(), text.getBytes());
	}

	protected static File uclassDir()
	{
		return new File(storage.toFile(), "U-Class");
	}

	/** Device admin active, storage permissions, overlay and usage access granted. */
	protected void grantAll()
	{
		DevicePolicyManager policyManager = (DevicePolicyManager)app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// An active DeviceAdmin lets MainActivity skip the ACTION_ADD_DEVICE_ADMIN request.
		shadowOf(policyManager).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowSettings.setCanDrawOverlays(true);
		allowUsageAccess(AppOpsManager.MODE_ALLOWED);
	}

	protected void allowUsageAccess(int mode)
	{
		AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
		// Usage access is an app-op and not a permission; MODE_IGNORED makes the app ask for it.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
	}

	protected void installHelper()
	{
		// A launcher activity is what makes AppQuery treat the helper as installed; a bare package
		// is not enough.
		ComponentName main = new ComponentName(HELPER, HELPER + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** The next activity that the given one starts and that matches, waiting at most the given seconds. */
	protected static Intent awaitStarted(Activity activity, int seconds, Predicate<Intent> match) throws InterruptedException
	{
		// A one-element array lets the lambda store what it found.
		Intent[] found = new Intent[1];
		waitFor(seconds, () -> {
			// Started intents are taken in order, and a non-matching one is consumed, so no later
			// call can find it.
			for(Intent intent; found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
				found[0] = match.test(intent) ? intent : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static Predicate<Intent> action(String action)
	{
		return intent -> action.equals(intent.getAction());
	}

	/** The screen-capture consent request (the one started activity with no action). */
	protected static Intent awaitCapture(Activity activity) throws InterruptedException
	{
		return awaitStarted(activity, 10, intent -> intent.getAction() == null);
	}

	/** MainActivity started and taken through the device-admin check and the screen-capture consent. */
	protected MainActivity startPastScreenCapture() throws InterruptedException
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Consent is answered with RESULT_OK and an intent whose action is capture; an earlier
		// non-matching request, such as the admin request, is skipped and left unanswered.
		shadowOf(activity).receiveResult(awaitCapture(activity), Activity.RESULT_OK, new Intent("capture"));
		return activity;
	}

	/** The screen's root draws a plain white background. */
	protected static void assertWhite(View root)
	{
		// A background that is not a ColorDrawable throws ClassCastException instead of failing
		// the assertion.
		assertEquals(Color.WHITE, ((ColorDrawable)root.getBackground()).getColor());
	}

	protected SharedPreferences prefs()
	{
		// The app's own preferences, so tests can seed saved settings before MainActivity starts.
		return app.getSharedPreferences("UClassStudentLoginEtoosForHuawei", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, for at most the given seconds; the app's clock runs four times as fast. */
	protected static boolean waitFor(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is measured on the wall clock because the app's threads work in real time;
		// a 5-second wait allows up to about 100 rounds.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			if(condition.getAsBoolean()) {
				return true;
			}
			// The sleep gives the app's background threads real time to progress between looper
			// steps.
			Thread.sleep(50);
		}
		return false;
	}
}
