/*
 * Keeps up to 100 fixed-size ARGB_8888 bitmaps keyed by file path, most recently requested first,
 * and decodes missing ones on a private Looper thread. loadBitmap either returns a cached bitmap
 * at once, or queues a decode into a new or reused bitmap and returns null. The decoded entry then
 * reaches the BitmapLoadListener from the decode thread. All access to the entry list goes through
 * lock, which the constructor also uses to wait for the worker Handler.
 */
package com.alledex.uclassclientloginetoosforhuawei.service;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.Iterator;
import java.util.Vector;

public class BitmapLoader {
	private static final int MAX_CACHE_SIZE = 100;

	/**
	 * Binds a path to its pixel buffer and to the position and view of the latest request, so the
	 * listener can tell where the result belongs.
	 */
	public class CacheEntry {
		private int index;
		private String key;
		private Bitmap bitmap;
		private View view;

		public int getIndex() {
			return this.index;
		}

		public String getKey() {
			return this.key;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public View getView() {
			return view;
		}

		/**
		 * Clearing the key means indexOfKey never matches this entry again.
		 */
		public void recycle() {
			this.key = null;
			if (this.bitmap != null) {
				if (!bitmap.isRecycled()) {
					this.bitmap.recycle();
				}
				this.bitmap = null;
			}
			this.view = null;
		}
	}
	private BitmapLoadListener listener;
	private DecodeThread decodeThread;
	private final int width;
	private final int height;
	private Object lock = new Object();
	private Vector<CacheEntry> entries = new Vector<CacheEntry>(MAX_CACHE_SIZE);
	private Handler workerHandler;

	/**
	 * Blocks until DecodeThread has created workerHandler, so loadBitmap can post right after
	 * construction.
	 */
	public BitmapLoader(int width, int height, BitmapLoadListener anListener) {
		this.width = width;
		this.height = height;
		this.listener = anListener;

		this.decodeThread = new DecodeThread();
		this.decodeThread.start();
		synchronized (lock) {
			while (this.workerHandler == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private int indexOfBitmap(Bitmap bitmap) {
		int i = 0;
		for (CacheEntry entry : entries) {
			if (entry.bitmap == bitmap) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Linear scan by string content; returns the list position of the matching entry, or -1.
	 */
	private int indexOfKey(String key) {
		int i = 0;
		for (Iterator<CacheEntry> it = entries.iterator(); it.hasNext();) {
			try {
				if (key.compareTo(it.next().key) == 0) {
					return i;
				}
			} catch (NullPointerException e) {
				// a recycled entry has no key: it matches no path
			}
			i++;
		}
		return -1;
	}

	public Bitmap loadBitmap(int position, String path, View view) {
		CacheEntry entry = null;
		int idx = -1;

		synchronized (lock) {
			idx = indexOfKey(path);
			if (idx >= 0) {
				// 전환, 인덱스만 변경한다
				entry = entries.remove(idx);
			} else {
				// At 100 entries, the least recently requested entry at the end is reused with its
				// bitmap, and the next decode overwrites its pixels.
				if (entries.size() >= MAX_CACHE_SIZE) {
					entry = entries.remove(entries.size() - 1);
				} else {
					entry = new CacheEntry();
					entry.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
				}
				entry.key = path;
			}
			entry.index = position;
			entry.view = view;
			entries.insertElementAt(entry, 0);
		}

		// On a hit the bitmap is returned even if its decode is still queued.
		if (idx < 0) {
			// newly bind required
			this.workerHandler.obtainMessage(1, entry).sendToTarget();
		} else {
			// cache exist
			return entry.bitmap;
		}
		return null;
	}

	public void clear() {
		synchronized (lock) {
			for (Iterator<CacheEntry> iterator = entries.iterator(); iterator.hasNext();) {
				iterator.next().recycle();
			}
			entries.clear();
		}
	}

	/**
	 * Quits the looper, so pending decode messages are dropped, waits for the thread, then
	 * recycles all bitmaps; workerHandler is null afterwards.
	 */
	public void shutdown() {
		if (this.decodeThread != null) {
			try {
				this.workerHandler.getLooper().quit();
				this.decodeThread.join();
			} catch (Exception e) {
			}
			decodeThread = null;
		}
		this.workerHandler = null;
		clear();
	}

	class DecodeThread extends Thread {
		public DecodeThread() {
			super();
		}

		@Override
		@SuppressLint("HandlerLeak")
		public void run() {
			Looper.prepare();

			// Each message carries a CacheEntry. A failed decode removes and recycles the entry,
			// so a later request for the same path decodes again.
			workerHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					CacheEntry entry = (CacheEntry) msg.obj;
					if (CaptureScreen.nativeDecodeJpegFileToScaledBitmap(entry.bitmap, entry.key)) {
						if (listener != null) {
							listener.onBitmapLoaded(entry);
						}
					} else {
						synchronized (lock) {
							entries.remove(entry);
						}
						entry.recycle();
					}
				}
			};
			// Wakes the constructor, which is waiting for workerHandler.
			synchronized (lock) {
				lock.notifyAll();
			}
			Looper.loop();
		}
	};

}
