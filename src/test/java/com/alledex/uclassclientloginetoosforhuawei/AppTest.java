package com.alledex.uclassclientloginetoosforhuawei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alledex.uclassclientloginetoosforhuawei.service.UClassClientService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

/** A HUAWEI tablet on Wi-Fi; the app's threads are stopped and its static state reset after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected Application app;
	private Thread.UncaughtExceptionHandler previousHandler;

	@Before
	public void setUpTablet() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		ShadowBuild.setBrand("HUAWEI");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// the school service is unreachable unless a test starts the stand-in: a closed local port
		try(ServerSocket closed = new ServerSocket(0)) {
			useProxy(closed.getLocalPort());
		}
	}

	@After
	public void tearDownTablet() throws Exception
	{
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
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
		MainActivity.handler = null;
		ReflectionHelpers.setStaticField(UClassClientService.class, "running", false);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	protected static void useProxy(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	protected SharedPreferences prefs()
	{
		return app.getSharedPreferences("UClassStudentLoginEtoosForHuawei", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	protected static boolean waitFor(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			if(condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
