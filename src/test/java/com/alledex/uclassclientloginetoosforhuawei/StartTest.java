/*
 * Robolectric tests of MainActivity's start-up checks and its connect button. Each test builds the
 * activity through start(), which runs onCreate's checks, and may seed the shared preferences
 * returned by AppTest's prefs() beforehand. The tests then assert on views, toasts, alert dialogs
 * and the service intent the activity starts. In the refusal test the ShadowBuild brand and model
 * settings carry over from one case to the next, so the order of its cases matters. The connect
 * test passes the started intent straight to a UClassClientService, so it can check that a second
 * launch is refused while the service runs.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.alledex.uclassclientloginetoosforhuawei.service.UClassClientService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;

public class StartTest extends AppTest
{
	private MainActivity start()
	{
		// setup() drives the activity through create, start and resume before get() returns, so
		// any finish() called during onCreate's device checks shows up at once in isFinishing().
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String text(MainActivity activity, int id)
	{
		// The cast to TextView also works for the EditText fields, because EditText extends
		// TextView.
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private void saveLogin(String teacherId, String number, String name)
	{
		// commit() writes synchronously, so the values are already stored when start() builds the
		// activity that reads them.
		prefs().edit().putString("TeacherId", teacherId).putString("StudentNumber", number).putString("StudentName", name).commit();
	}

	@Test
	public void huaweiTabletOnWifiShowsTheLoginScreenWithSavedValues()
	{
		saveLogin("teacher1", "17", "Kim");
		MainActivity activity = start();

		// This is tied to the app's version string and breaks whenever that changes.
		assertTrue(text(activity, R.id.mainTitle).endsWith("2.1.30"));
		assertEquals("teacher1", text(activity, R.id.editTeacherId));
		assertEquals("17", text(activity, R.id.editStudentNumber));
		assertEquals("Kim", text(activity, R.id.editStudentName));
		assertWhite(activity.findViewById(R.id.mainLayout));
	}

	@Test
	public void otherBrandsAndModelsAreRefused()
	{
		// The brand is checked first: a non-Huawei brand is refused before the model or Wi-Fi is
		// looked at.
		ShadowBuild.setBrand("samsung");
		assertTrue(start().isFinishing());
		assertEquals(app.getString(R.string.support_only_huawei), ShadowToast.getTextOfLatestToast());

		ShadowBuild.setBrand("HUAWEI");
		// Once the brand is HUAWEI again, model ETOOS247 is refused with a different message from
		// the one for a wrong brand.
		ShadowBuild.setModel("ETOOS247");
		assertTrue(start().isFinishing());
		assertEquals(app.getString(R.string.not_support_company), ShadowToast.getTextOfLatestToast());

		ShadowBuild.setModel("MediaPad");
		// An empty ShadowWifiInfo stands for no connection, and the expected wifi_disconnected
		// toast shows the activity treats it that way.
		shadowOf((WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
		assertTrue(start().isFinishing());
		assertEquals(app.getString(R.string.wifi_disconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectSavesTheFieldsStartsTheServiceAndFinishes()
	{
		MainActivity activity = start();
		((EditText)activity.findViewById(R.id.editTeacherId)).setText("teacher 1");
		((EditText)activity.findViewById(R.id.editStudentNumber)).setText("17");
		((EditText)activity.findViewById(R.id.editStudentName)).setText("Kim");
		activity.findViewById(R.id.btnConnect).performClick();

		// "teacher 1" was typed with a space but is saved as "teacher1", so the activity strips
		// spaces before it saves the ID and puts it in the service extras.
		assertEquals("teacher1", prefs().getString("TeacherId", ""));
		assertEquals("Kim", prefs().getString("StudentName", ""));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(UClassClientService.class.getName(), intent.getComponent().getClassName());
		Bundle extras = intent.getExtras();
		assertEquals("teacher1", extras.getString("TeacherId"));
		assertEquals("17", extras.getString("StudentNumber"));
		assertEquals("Kim", extras.getString("StudentName"));
		// The last RS address and port are expected empty because no earlier session was stored.
		assertEquals("", extras.getString("LastRsIpAddress"));
		assertEquals("", extras.getString("LastRsPort"));
		// The default of -1 makes this assertion prove that the extra is present and set to 0.
		assertEquals(0, extras.getInt("ActivityResultCode", -1));
		assertTrue(activity.isFinishing());

		// The intent from the activity is fed to a real service instance, with startCommand(flags
		// 0, startId 1), so that isRunning() turns true.
		ServiceController<UClassClientService> service = Robolectric.buildService(UClassClientService.class, intent).create().startCommand(0, 1);
		assertTrue(UClassClientService.isRunning());
		// While the service runs, a new launch is refused with service_already_running.
		assertTrue(start().isFinishing());
		assertEquals(app.getString(R.string.service_already_running), ShadowToast.getTextOfLatestToast());
		// destroy() clears the static running flag, as SystemJobsTest asserts; without it the flag
		// would leak into later tests.
		service.destroy();
	}

	@Test
	public void connectRefusesMissingOrForbiddenInput() throws IOException
	{
		startSchoolService();
		MainActivity activity = start();
		((EditText)activity.findViewById(R.id.editTeacherId)).setText("teacher1");
		((EditText)activity.findViewById(R.id.editStudentNumber)).setText("17");
		activity.findViewById(R.id.btnConnect).performClick();
		// With the student name left empty, the click only shows the conninfo_required dialog.
		assertEquals(app.getString(R.string.info_msg_conninfo_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText)activity.findViewById(R.id.editStudentName)).setText("Kim");
		((EditText)activity.findViewById(R.id.editTeacherId)).setText("a/b");
		activity.findViewById(R.id.btnConnect).performClick();
		// A teacher ID containing "/" is rejected with the invalid_text message.
		assertEquals(app.getString(R.string.invalid_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText)activity.findViewById(R.id.editTeacherId)).setText("선생");
		activity.findViewById(R.id.btnConnect).performClick();
		// A Hangul teacher ID ends in the webcode_2 message.
		assertEquals(app.getString(R.string.webcode_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// None of the three refused clicks may start the service or finish the activity.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(!activity.isFinishing());
	}
}
