/*
 * Keeps a foreground service alive while the client runs. onCreate raises a static running flag,
 * which isRunning and the bound StudentAidlStub report. onStartCommand keeps the latest start
 * extras and posts the ongoing notification, and restart relaunches the service with those extras.
 * A HelperBroadcaster is created with the service as its HelperCallback, and that callback's
 * onDeviceAdminWait opens DeviceAdminSetting.
 */
package com.alledex.uclassclientloginetoosforhuawei.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.alledex.logging.ServiceLauncher;
import com.alledex.uclassclientloginetoosforhuawei.Constants;
import com.alledex.uclassclientloginetoosforhuawei.DeviceAdminSetting;
import com.alledex.uclassclientloginetoosforhuawei.IStudentAidlInterface;
import com.alledex.uclassclientloginetoosforhuawei.R;
import com.alledex.uclassclientloginetoosforhuawei.a.HelperBroadcaster;
import com.alledex.uclassclientloginetoosforhuawei.a.HelperCallback;

public class UClassClientService extends Service implements HelperCallback {
	private static final String CHANNEL_ID = "UClassClient";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Static, so it can be read without a bound instance; it is true from onCreate until
	 * onDestroy.
	 */
	private static boolean running = false;

	private HelperBroadcaster broadcaster = null;
	/**
	 * Starts as an empty bundle so restart has something to pass before any start extras arrive;
	 * it is replaced only by a start intent that carries extras.
	 */
	private Bundle loginExtras = new Bundle();

	public static boolean isRunning() {
		return running;
	}

	private final IStudentAidlInterface.StudentAidlStub binder = new IStudentAidlInterface.StudentAidlStub() {
		@Override
		public int getStatus() {
			return running ? Constants.STATE_ON : Constants.STATE_OFF;
		}

		@Override
		public boolean isRunning() {
			return running;
		}

		@Override
		public void restart() {
			// Stops this instance and starts a new one with the saved extras, going through
			// ServiceLauncher so that Android 8.0 and later get a foreground start.
			stopSelf();
			Intent intent = new Intent(UClassClientService.this, UClassClientService.class);
			intent.putExtras(loginExtras);
			ServiceLauncher.start(getApplicationContext(), intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		broadcaster = new HelperBroadcaster(this, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart by the system may deliver a null intent, in which case the earlier
		// extras are kept.
		if (intent != null && intent.getExtras() != null) {
			loginExtras = intent.getExtras();
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Channels exist only from Android 8.0; creating an existing id again only updates it.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name));
		// Runs on every start, because a service started with startForegroundService must call
		// startForeground soon or the system stops it.
		startForeground(NOTIFICATION_ID, builder.build());
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDeviceAdminWait() {
		Intent intent = new Intent(this, DeviceAdminSetting.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Type", "DeviceAdmin");
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		// Cleared first, so status queries report STATE_OFF while teardown goes on.
		running = false;
		if (broadcaster != null) {
			broadcaster.onDeviceAdminWait();
			broadcaster = null;
		}
		super.onDestroy();
	}
}
