/*
 * Receives entries whose bitmaps decoded successfully; BitmapLoader calls it from its decode
 * thread.
 */
package com.alledex.uclassclientloginetoosforhuawei.service;

public interface BitmapLoadListener {
	public void onBitmapLoaded(BitmapLoader.CacheEntry entry);
}
