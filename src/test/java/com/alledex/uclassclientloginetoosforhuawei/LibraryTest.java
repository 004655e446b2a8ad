/*
 * Unit tests for the small pieces the app builds on. They cover AES string encryption, version
 * ordering, object pools, and the JPEG-to-bitmap loader with its decode thread and cache. They
 * also test the client side of the helper's binder interface.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Parcel;

import com.alledex.helper.IHelperAidlInterface;
import com.alledex.uclassclientloginetoosforhuawei.service.BitmapLoader;
import com.alledex.uclassclientloginetoosforhuawei.service.Pools;
import com.alledex.uclassclientloginetoosforhuawei.service.VersionComparator;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LibraryTest extends AppTest
{
	@Test
	public void aesCryptoRoundTrip() throws Exception
	{
		AesCrypto.getInstance();
		String encrypted = AesCrypto.encrypt("StudentName=Kim");
		// The ciphertext must not reveal the plain text, and decrypt must restore it exactly.
		assertFalse(encrypted.contains("Kim"));
		assertEquals("StudentName=Kim", AesCrypto.decrypt(encrypted));
	}

	@Test
	public void versionComparatorOrdersVersions()
	{
		VersionComparator comparator = new VersionComparator();
		assertTrue(comparator.compare("2.1.30", "2.1.31") < 0);
		// Segments compare as numbers and not as text, so 10 is greater than 9.
		assertTrue(comparator.compare("2.10", "2.9") > 0);
		// Trailing zero segments do not affect equality, yet 1.0.1 is newer than 1.0.
		assertTrue(comparator.equalsVersion("1.0", "1.0.0"));
		assertTrue(comparator.compare("1.0.1", "1.0") > 0);
		// a letter segment comes before the plain number and orders by its letters
		assertTrue(comparator.compare("1.0a", "1.0") < 0);
		assertTrue(comparator.compare("1.0a", "1.0b") < 0);
		// a missing part counts as 0, as 2 and 2.0 are equal
		assertTrue(comparator.compare("2.0a", "2") < 0);
		assertTrue(comparator.compare("2", "2.0a") > 0);
	}

	private void assertPool(Pools.Pool<Object> pool)
	{
		// Checks a pool of size 2. An empty pool gives null, two releases fit and a third returns
		// false. Releasing an object the pool already holds throws IllegalStateException, and
		// acquire returns the last released object first.
		Object first = new Object();
		Object second = new Object();
		assertNull(pool.acquire());
		assertTrue(pool.release(first));
		assertTrue(pool.release(second));
		assertFalse(pool.release(new Object()));
		try {
			pool.release(first);
			fail("a second release of the same object");
		}
		catch(IllegalStateException expected) {
		}
		assertSame(second, pool.acquire());
		assertSame(first, pool.acquire());
		assertNull(pool.acquire());
	}

	@Test
	public void poolsKeepWhatIsReleasedUpToTheirSize()
	{
		assertPool(new Pools.SimplePool<Object>(2));
		// SynchronizedPool must behave exactly as SimplePool does.
		assertPool(new Pools.SynchronizedPool<Object>(2));
	}

	/**
	 * Native graphics mode makes Robolectric encode and decode real pixels, which compress,
	 * decodeFile and getPixel need here.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapLoaderDecodesJpegFilesScaledAndCachesThem() throws Exception
	{
		File jpeg = new File(data.getRoot(), "screen.jpg");
		Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		try(FileOutputStream out = new FileOutputStream(jpeg)) {
			// A solid red 64x32 JPEG, which decoded into a 16x8 target must still be red after
			// lossy compression.
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		File text = new File(data.getRoot(), "notes.jpg");
		Files.write(text.toPath(), "not a picture".getBytes());

		// loaded right after the constructor, before its decode thread has had time to start
		for(int i = 0; i < 10; i++)
		{
			// A file that is not a JPEG yields null even without a callback; the ten rounds give
			// any race with the worker's start-up a chance to show.
			BitmapLoader quick = new BitmapLoader(1, 1, null);
			assertNull(quick.loadBitmap(0, text.getPath(), null));
			quick.shutdown();
		}
		BlockingQueue<BitmapLoader.CacheEntry> loaded = new LinkedBlockingQueue<BitmapLoader.CacheEntry>();
		// Targets are 16 by 8 pixels, and each finished decode is queued through the callback.
		BitmapLoader loader = new BitmapLoader(16, 8, loaded::add);
		assertNull(loader.loadBitmap(0, text.getPath(), null));
		// loadBitmap returns null while decoding, and the result arrives through the callback with
		// the requested path and index.
		assertNull(loader.loadBitmap(1, jpeg.getPath(), null));

		BitmapLoader.CacheEntry entry = loaded.poll(5, TimeUnit.SECONDS);
		assertEquals(jpeg.getPath(), entry.getKey());
		assertEquals(1, entry.getIndex());
		Bitmap bitmap = entry.getBitmap();
		assertEquals(16, bitmap.getWidth());
		assertEquals(8, bitmap.getHeight());
		// The centre pixel of the 16x8 result; JPEG loss allows some drift, hence the ranges.
		int pixel = bitmap.getPixel(8, 4);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
		// A repeat request for the same path is served from the cache as the same Bitmap object,
		// with no new callback within 200 ms.
		assertSame(bitmap, loader.loadBitmap(2, jpeg.getPath(), null));
		assertNull(loaded.poll(200, TimeUnit.MILLISECONDS));
		// the failed file is no longer taken for another path
		File copy = new File(data.getRoot(), "copy.jpg");
		Files.copy(jpeg.toPath(), copy.toPath());
		// The copy has the same bytes under another path, so it is decoded anew and reported under
		// its own path.
		assertNull(loader.loadBitmap(3, copy.getPath(), null));
		assertEquals(copy.getPath(), loaded.poll(5, TimeUnit.SECONDS).getKey());
		loader.shutdown();
	}

	@Test
	public void helperInterfaceCallsTheHelperThroughItsBinder() throws Exception
	{
		boolean[] enabled = { true };
		Binder helperSide = new Binder()
		{
			@Override
			protected boolean onTransact(int code, Parcel request, Parcel reply, int flags)
			{
				// Checks the descriptor that the proxy writes, so the interface name must match on
				// both sides.
				request.enforceInterface("com.alledex.uclasshelperforetoos.IHelperAidlInterface");
				reply.writeNoException();
				// Reply layout the proxy reads: no exception, then an int, which is 1 only for
				// transaction 1 while the flag is set.
				reply.writeInt(code == 1 && enabled[0] ? 1 : 0);
				return true;
			}
		};
		IHelperAidlInterface helper = IHelperAidlInterface.HelperAidlStub.asInterface(helperSide);
		// A plain Binder has no local interface attached, so asInterface wraps it in a proxy
		// instead of casting it.
		assertFalse(helper instanceof IHelperAidlInterface.HelperAidlStub);
		assertSame(helperSide, helper.asBinder());
		assertTrue(helper.isHelperEnabled());
		enabled[0] = false;
		assertFalse(helper.isHelperEnabled());
	}
}
