/*
 * Robolectric tests for the logging package's helpers. They cover the dated file logger and its
 * pruning, opening files and .url shortcuts through view intents, and fetching a page's text over
 * HTTP. They also cover hex and AES string helpers with MD5, device and installed-app queries, and
 * the spacing of toasts. Log files land in uclassDir(), which AppTest empties before every test.
 */
package com.alledex.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.alledex.uclassclientloginetoosforhuawei.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.List;

public class LoggingTest extends AppTest
{
	/**
	 * Builds the expected file name from the logger's own date format, so the test never formats
	 * dates itself; offset 0 is today and -1 is yesterday.
	 */
	private File logFile(FileLogger logger, int dayOffset)
	{
		return new File(uclassDir(), logger.dateForOffset(dayOffset) + "_Log.txt");
	}

	@Test
	public void fileLoggerWritesDatedLogsAndKeepsTwoDays() throws Exception
	{
		FileLogger logger = new FileLogger();
		// A direct writeLine and a buffered addLine followed by flush both reach today's file in
		// call order; the buffered line carries a second bracketed field.
		logger.writeLine("first", false);
		logger.addLine("buffered");
		logger.flush(false);
		List<String> lines = Files.readAllLines(logFile(logger, 0).toPath());
		assertEquals(logFile(logger, 0).getPath(), logger.getPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).matches("\\[\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]first"));
		assertTrue(lines.get(1).matches("\\[.*\\]\\[.*\\]buffered"));

		File old = logFile(logger, -2);
		File other = new File(uclassDir(), "notes.txt");
		for(File file : new File[] { old, logFile(logger, -1), other }) {
			file.createNewFile();
		}
		// Creating a logger prunes the folder: the log from two days ago goes, while yesterday's
		// log, today's log and a file not named like a log stay.
		new FileLogger();
		assertFalse(old.exists());
		assertTrue(logFile(logger, -1).exists() && logFile(logger, 0).exists() && other.exists());
	}

	@Test
	public void fileOpenerOpensFilesAndUrlShortcuts() throws Exception
	{
		uclassDir().mkdirs();
		File pdf = new File(uclassDir(), "lesson.pdf");
		Files.write(pdf.toPath(), "%PDF".getBytes());
		// The two-argument form takes a folder and a name; the file is exposed through the
		// FileProvider URI, not a file path, with both read and write grants.
		FileOpener.open(app, uclassDir().getPath(), "lesson.pdf");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.alledex.uclassclientloginetoosforhuawei.fileprovider/uclass/lesson.pdf", view.getDataString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
		assertEquals(type == null ? "*/*" : type, view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 && (view.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

		File shortcut = new File(uclassDir(), "class.url");
		Files.write(shortcut.toPath(), "[InternetShortcut]\nURL=https://class.example/room\n".getBytes());
		// A .url file is read for its URL= line, and that address is opened instead of the file.
		FileOpener.open(app, shortcut.getPath());
		assertEquals("https://class.example/room", shadowOf(app).getNextStartedActivity().getDataString());

		// A missing file starts no activity at all.
		FileOpener.open(app, new File(uclassDir(), "missing.pdf"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void webFetcherReturnsTheAnswersLines() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The reply contains an empty line; the expected result shows that fetch drops empty
			// lines and ends each kept line with a newline.
			byte[] body = ("result:true\n\nquery:" + exchange.getRequestURI().getQuery() + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		WebFetcher fetcher = new WebFetcher();
		fetcher.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/page?a=1");
		assertEquals("result:true\nquery:a=1\n", fetcher.fetch());
		server.stop(0);
		// Once the server has stopped, the connection fails and fetch returns an empty string
		// instead of throwing.
		assertEquals("", fetcher.fetch());

		// a server that takes the connection and never answers: the read times out
		try(ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
		{
			fetcher.setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/page");
			// The 10-second limit shows that fetch gives up on its own; if it hung, get would
			// throw TimeoutException.
			assertEquals("", CompletableFuture.supplyAsync(fetcher::fetch).get(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void hexAesCipherAndMd5()
	{
		String seed = "0123456789abcdef";
		String encrypted = HexAesCipher.encryptAes(seed, "class key");
		// Output is upper-case hex, 32 digits or 16 bytes, for the 9-character text.
		assertTrue(encrypted.matches("[0-9A-F]{32}"));
		assertEquals("class key", HexAesCipher.decryptAes(seed, encrypted));
		// toHex writes each character's code as two upper-case hex digits, so A becomes 41.
		assertEquals("414243", HexAesCipher.toHex("ABC"));
		assertEquals("ABC", HexAesCipher.hexToString("414243"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
	}

	@Test
	public void deviceInfoAndAppQuery()
	{
		// The lower-case brand still matches, so the brand check ignores case.
		ShadowBuild.setBrand("huawei");
		assertTrue(DeviceInfo.isHuawei());
		// At the run's SDK level isHuaweiOreo is false, while at level O it is true, so it checks
		// more than the brand.
		assertFalse(DeviceInfo.isHuaweiOreo());
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
		try {
			assertTrue(DeviceInfo.isHuaweiOreo());
		}
		finally {
			// Restores level 35, the level the tests run at, so later tests see the usual SDK.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		ShadowBuild.setModel("Acer Chromebook 11");
		// reset makes DeviceInfo read the model again before each check.
		DeviceInfo.reset();
		assertTrue(DeviceInfo.isChromebook());
		ShadowBuild.setModel("MediaPad");
		DeviceInfo.reset();
		assertFalse(DeviceInfo.isChromebook());

		assertFalse(AppQuery.isAppInstalled(app, HELPER));
		PackageInfo service = new PackageInfo();
		service.packageName = "com.example.background";
		service.applicationInfo = new ApplicationInfo();
		service.applicationInfo.packageName = service.packageName;
		shadowOf(app.getPackageManager()).installPackage(service);
		// A package without a launcher activity is not counted as installed, while installHelper's
		// MAIN/LAUNCHER activity is.
		assertFalse(AppQuery.isAppInstalled(app, "com.example.background"));
		installHelper();
		assertTrue(AppQuery.isAppInstalled(app, HELPER));

		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		shadowOf(app.getPackageManager()).setApplicationIcon(HELPER, new BitmapDrawable(app.getResources(), icon));
		// The very bitmap behind a BitmapDrawable icon comes back, and an unknown package gives
		// null.
		assertSame(icon, AppQuery.getAppIcon(app, HELPER));
		assertNull(AppQuery.getAppIcon(app, "com.example.missing"));
	}

	@Test
	public void toastHelperSpacesToasts()
	{
		ToastHelper helper = new ToastHelper();
		assertTrue(helper.showToast(app, "first"));
		// A toast asked for too soon after another is refused with false, yet it is still shown
		// once two seconds of main-looper time pass.
		assertFalse(helper.showToast(app, "second"));
		assertEquals("first", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("second", ShadowToast.getTextOfLatestToast());
	}
}
