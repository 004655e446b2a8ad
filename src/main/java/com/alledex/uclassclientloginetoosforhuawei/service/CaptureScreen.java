/*
 * Fills a caller-supplied bitmap of fixed size with a JPEG read from disk, stretched to cover it.
 */
package com.alledex.uclassclientloginetoosforhuawei.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CaptureScreen {
	// decodes the JPEG file at path and draws it scaled into target
	public static boolean nativeDecodeJpegFileToScaledBitmap(Bitmap target, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap source = BitmapFactory.decodeFile(path, options);
		// A file BitmapFactory cannot decode, or one that is not a JPEG, leaves target untouched
		// and returns false.
		if (source == null || !"image/jpeg".equals(options.outMimeType)) {
			return false;
		}
		Canvas canvas = new Canvas(target);
		// The null source rect takes the whole image, and the filter flag smooths the scaling.
		canvas.drawBitmap(source, null, new Rect(0, 0, target.getWidth(), target.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
		source.recycle();
		return true;
	}
}
