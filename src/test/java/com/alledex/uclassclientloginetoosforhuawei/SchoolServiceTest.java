/*
 * Runs MainActivity against the local school service through its start-up network steps. These are
 * the IP and MAC registration check, downloading a newer app or a missing helper and offering it
 * for install, and declining downloads that are not needed or would leave the download folder. A
 * newer published version is pointed to in the market. Each test writes the data files the service
 * answers from, then checks the recorded requests, files in uclassDir(), started intents and
 * toasts or dialogs.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.view.View;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SchoolServiceTest extends AppTest
{
	@Before
	public void startStandIn() throws IOException
	{
		startSchoolService();
	}

	private boolean requested(String part)
	{
		// Requests are recorded while the test reads them, so the list is scanned under its lock.
		synchronized(service.requests) {
			return service.requests.stream().anyMatch(request -> request.contains(part));
		}
	}

	private void assertInstallOffered(MainActivity activity, String fileName, int size) throws InterruptedException
	{
		// Install is offered as a view intent on the download's FileProvider URI, and by then the
		// whole file must be on disk.
		Intent view = awaitStarted(activity, 20, action(Intent.ACTION_VIEW));
		assertNotNull(view);
		assertEquals(size, new File(uclassDir(), fileName).length());
		assertEquals("content://com.alledex.uclassclientloginetoosforhuawei.fileprovider/uclass/" + fileName, view.getData().toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk");
		assertEquals(type == null ? "*/*" : type, view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	private static boolean loginShown(MainActivity activity)
	{
		// The login form counts as shown once its connect button is visible.
		View connect = activity.findViewById(R.id.btnConnect);
		return connect != null && connect.getVisibility() == View.VISIBLE;
	}

	@Test
	public void ipCheckLetsARegisteredTabletOnAndRefusesAnUnregisteredMac() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A registered tablet passes the check and goes on to the device-admin request.
		assertNotNull(awaitStarted(activity, 10, action(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)));
		assertFalse(activity.isFinishing());

		// A MAC list without this tablet's MAC makes the next start toast unregistered_mac and
		// finish.
		write("macs.txt", "AA:BB:CC:DD:EE:FF");
		MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(waitFor(10, refused::isFinishing));
		assertEquals(app.getString(R.string.unregistered_mac), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerReleaseIsDownloadedOfferedForInstallAndDeleted() throws Exception
	{
		// The release line ends with a file name and a version; 2.1.31 counts as newer than the
		// installed app, while 2.1.30 in the next test does not.
		write("releases.txt", "2.0LoginApkHUAWEI,1,UClass.apk,2.1.31");
		write("UClass.apk", "x".repeat(3000));
		grantAll();
		MainActivity activity = startPastScreenCapture();

		assertInstallOffered(activity, "UClass.apk", 3000);
		// After the offer, both the downloading and downFile preferences return to 0 and the APK
		// is deleted.
		assertTrue(waitFor(20, () -> "0".equals(prefs().getString("downloading", null)) && "0".equals(prefs().getString("downFile", null))));
		assertFalse(new File(uclassDir(), "UClass.apk").exists());
	}

	@Test
	public void installedVersionIsNotDownloaded() throws Exception
	{
		write("releases.txt", "2.0LoginApkHUAWEI,1,UClass.apk,2.1.30");
		write("UClass.apk", "x".repeat(3000));
		grantAll();
		MainActivity activity = startPastScreenCapture();

		// With no download, the loading screen stays on its white background and the next request
		// asks for the helper's release.
		assertTrue(waitFor(10, () -> activity.findViewById(R.id.loadingContent) != null));
		assertWhite((View)activity.findViewById(R.id.loadingContent).getParent());
		assertTrue(waitFor(20, () -> requested("releaseversion=2.0LoginApkHelper")));
		assertFalse(requested("DownloadApkFile"));
	}

	@Test
	public void missingHelperIsDownloadedAndOfferedThenTheLoginScreenShows() throws Exception
	{
		// The helper is not installed, so its release is downloaded even at version 0.
		write("releases.txt", "2.0LoginApkHelper,2,Helper.apk,0");
		write("Helper.apk", "h".repeat(2048));
		grantAll();
		MainActivity activity = startPastScreenCapture();

		assertInstallOffered(activity, "Helper.apk", 2048);
		assertTrue(waitFor(20, () -> loginShown(activity)));
	}

	@Test
	public void downloadsThatNoAppCanOpenGiveAMessageAndTheLoginScreenShows() throws Exception
	{
		write("releases.txt", "2.0LoginApkHUAWEI,1,UClass.apk,2.1.31\n2.0LoginApkHelper,2,Helper.apk,0");
		write("UClass.apk", "x".repeat(3000));
		write("Helper.apk", "h".repeat(2048));
		grantAll();
		MainActivity activity = startPastScreenCapture();
		// a failing update thread would otherwise end the test run through CrashLogHandler
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
		// With checkActivities on, a view intent that no activity resolves throws, so both install
		// offers fail; the app shows one toast for each and goes on to the login form.
		shadowOf(app).checkActivities(true);

		assertTrue(waitFor(30, () -> loginShown(activity)));
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.mimetype_not_found_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installedHelperOrAFileOutsideTheDownloadFolderIsNotDownloaded() throws Exception
	{
		// the APK lies beside the stand-in's data folder: its name leads out of the download folder
		File outside = new File(data.getRoot().getParentFile(), data.getRoot().getName() + ".apk");
		outside.deleteOnExit();
		Files.write(outside.toPath(), new byte[2048]);
		// The ../ name would lead out of uclassDir, so the app asks for the release but never
		// requests the download.
		write("releases.txt", "2.0LoginApkHelper,2,../" + outside.getName() + ",0");
		grantAll();
		MainActivity activity = startPastScreenCapture();
		assertTrue(waitFor(20, () -> loginShown(activity)));
		assertTrue(requested("releaseversion=2.0LoginApkHelper"));
		assertFalse(requested("DownloadApkFile"));

		// Once the helper is installed, the app does not even ask for its release.
		installHelper();
		service.requests.clear();
		MainActivity withHelper = startPastScreenCapture();
		assertTrue(waitFor(20, () -> loginShown(withHelper)));
		assertFalse(requested("releaseversion=2.0LoginApkHelper"));
		assertFalse(requested("DownloadApkFile"));
	}

	@Test
	public void newerMarketVersionOpensTheMarketLink() throws Exception
	{
		// The published version 2.1.100 is newer than the installed one because segments compare
		// as numbers, so the update dialog appears.
		write("versions.txt", "loginforhuawei,2.1.100,com.alledex.uclassclientloginetoosforhuawei");
		grantAll();
		MainActivity activity = startPastScreenCapture();

		assertTrue(waitFor(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.updater_msg), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent market = awaitStarted(activity, 1, action(Intent.ACTION_VIEW));
		assertEquals("market://details?id=com.alledex.uclassclientloginetoosforhuawei", market.getDataString());
	}
}
