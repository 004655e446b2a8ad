/*
 * Downloads an APK update and hands it off on its own thread, driven by one polling state machine.
 * While a Wi-Fi address is present, each pass advances one step: remove a stale file, fetch a
 * five-field info line, download the APK, hand it to FileOpener, then watch the foreground app
 * until the installer leaves and delete the file. Progress is written to SharedPreferences under
 * prefsName with the keys "downloading", "downId", "downFile" and "install", and progressStep
 * exposes the current phase. Callers start the thread and may call requestStop; the end is
 * signalled by an empty message to the given Handler.
 */
package com.alledex.uclassclientloginetoosforhuawei.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.alledex.logging.FileOpener;
import com.alledex.logging.WebFetcher;
import com.alledex.uclassclientloginetoosforhuawei.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ApkUpdateThread extends Thread {
	private static final String TAG = "ApkUpdateThread";

	/**
	 * Public state values are numbered in the order the loop advances. The 20-second cap in run
	 * relies on every pre-install state being below stateInstall.
	 */
	public static final int stateInit = 0;
	public static final int stateWifiNone = 1;
	public static final int stateWebInfo = 2;
	public static final int stateDownloading = 3;
	public static final int stateInstall = 4;
	public static final int stateDelete = 5;
	public static final int stateComplete = 6;

	/**
	 * These values are published through progressStep; the finished value is written as stepInit +
	 * 6, one past stepDelete.
	 */
	private static final int stepInit = 0;
	private static final int stepWifiWait = 1;
	private static final int stepFetchInfo = 2;
	private static final int stepDownload = 3;
	private static final int stepInstall = 4;
	private static final int stepDelete = 5;

	/**
	 * This is both the default download directory and the folder downloadApk creates.
	 */
	private static final String baseDir = Environment.getExternalStorageDirectory() + File.separator + "U-Class";

	private Context context;
	private long downloadId = 0;
	private String downloadKey = "";

	/**
	 * Query parameters are appended to this URL: the constructor adds the release version and a
	 * timestamp.
	 */
	private String infoUrl = "http://updates.example/app/update/GetApkFileInfo.jsp?";
	private String downloadUrl = "http://updates.example/app/update/DownloadApkFile.jsp?";
	private String releaseVersion = "";
	private String apkType = "0";
	/**
	 * "0" means no valid file name is known; the install phase then reads the name saved under
	 * "downFile" instead.
	 */
	private String apkFileName = "0";

	private volatile boolean stopped = false;
	private int state = stateInit;
	private String prefsName = "";
	private String downloadDir = baseDir;
	/**
	 * Byte count from the info line; a download succeeds only when the written file has exactly
	 * this length.
	 */
	private long expectedSize = 0;
	private String remoteVersion = "0";
	/**
	 * Last moment the installer-like app was seen in front, or the APK was handed off; deletion
	 * waits 10 s after it.
	 */
	private long lastCheckTime = 0;
	/**
	 * Start of the deletion attempts, 0 until the first one; attempts stop 3 s after it.
	 */
	private long deleteStartTime = 0;
	/**
	 * Set only by a successful download; without it the install phase skips foreground tracking
	 * and deletes at once.
	 */
	private boolean downloaded = false;
	private UsageState usageState = new UsageState();
	/**
	 * 0 reads the top task through ActivityManager; above 0 reads UsageStatsManager events, which
	 * need usage access. The constructor sets it.
	 */
	private int usageAccessMode = 1;
	/**
	 * Set to 1 once the usage-access settings screen was opened, so it opens only once per phase;
	 * it is reset after the APK is handed off.
	 */
	private int settingsShown = 0;
	private Handler handler = null;
	/**
	 * Counts passes without a Wi-Fi address over the whole run; see the else branch in run.
	 */
	private int wifiRetryCount = 0;
	private int progressStep = stepInit;

	public ApkUpdateThread(Context context, long downloadId, String version, String savedDir, String prefsName, Handler handler) {
		this.context = context;
		this.downloadId = downloadId;
		this.prefsName = prefsName;
		if (savedDir.equals("0")) {
			this.downloadDir = baseDir;
		}
		this.releaseVersion = version;
		this.handler = handler;
		this.infoUrl += "releaseversion=" + this.releaseVersion;
		// The millisecond timestamp makes each thread's info URL distinct.
		this.infoUrl += "&dummy=" + Calendar.getInstance().getTimeInMillis();
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd", Locale.getDefault());
		// downloadKey is the day formatted as yy-MM-dd followed by the id digits, so id 17 gives
		// the date text then "17". It is stored under "downId" while the update runs.
		this.downloadKey = format.format(new Date()) + String.valueOf(downloadId);
		this.usageState.lastEventTime = 0;
		// API 21 and later use usage events (mode 2); older releases read the running task list
		// (mode 0).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.usageAccessMode = 2;
		} else {
			this.usageAccessMode = 0;
		}
	}

	/**
	 * A missing handling activity becomes a short toast; any other failure is only printed.
	 */
	private void openFile(String path, String fileName) {
		try {
			FileOpener.open(context, path, fileName);
		} catch (ActivityNotFoundException e) {
			// this worker thread has no looper: the toast is shown from the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.mimetype_not_found_app, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both paths are resolved canonically, so names with separators or ".." fail. "app.apk"
	 * passes, while "../app.apk" and "sub/app.apk" are not direct children and return false. An
	 * IOException also gives false.
	 */
	private boolean isInDownloadDir(String fileName) {
		try {
			File dir = new File(this.downloadDir).getCanonicalFile();
			File file = new File(dir, fileName).getCanonicalFile();
			return dir.equals(file.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true when the file is absent, so a missing file counts as deleted.
	 */
	private boolean deleteApk(String fileName) {
		File fileWithinMyDir = new File(this.downloadDir + File.separator + fileName);
		if (fileWithinMyDir.exists()) {
			return fileWithinMyDir.delete();
		}
		return true;
	}

	/**
	 * Sends a GET built from downloadUrl, type and version and streams the whole body into
	 * downloadDir/fileName in 1 KB chunks. Returns true only when the file length equals
	 * expectedSize; any exception gives false.
	 */
	private boolean downloadApk(String type, String version, String fileName) {
		boolean ok = false;
		URL finalUrl;
		try {
			finalUrl = new URL(this.downloadUrl + "type=" + type + "&releaseversion=" + version);
			HttpURLConnection urlConnection = (HttpURLConnection) finalUrl.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			File path = new File(baseDir);
			if (!path.exists()) {
				path.mkdirs();
			}
			File file = new File(this.downloadDir + File.separator + fileName);
			FileOutputStream fileOutput = new FileOutputStream(file);

			InputStream inputStream = urlConnection.getInputStream();

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			while ((bufferLength = inputStream.read(buffer)) != -1) {
				fileOutput.write(buffer, 0, bufferLength);
			}

			fileOutput.close();
			inputStream.close();
			// A short or oversized body stays on disk but reports failure, which sends run to the
			// install phase.
			if (file.length() == this.expectedSize) {
				ok = true;
			}
		} catch (Exception e) {
			ok = false;
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * True only when the usage-stats app op is MODE_ALLOWED for this app's uid; default or ignored
	 * modes count as denied.
	 */
	@SuppressLint("NewApi")
	private boolean hasUsageAccess() {
		AppOpsManager appOps = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * A failure to start the usage-access screen is ignored, so run simply keeps polling.
	 */
	@SuppressLint("NewApi")
	private void openUsageSettings() {
		Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns "0" when the package lookup fails.
	 */
	private String getVersionName() {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
		return packageInfo.versionName;
	}

	/**
	 * Maps the public state constants to labels; any other value gives "Unknown".
	 */
	public String getStateName(int state) {
		switch (state) {
		case stateInit:
			return "init";
		case stateWifiNone:
			return "WiFi none";
		case stateWebInfo:
			return "WebInfo";
		case stateDownloading:
			return "Downloading";
		case stateInstall:
			return "Install";
		case stateDelete:
			return "Delete";
		case stateComplete:
			return "Complete";
		}
		return "Unknown";
	}

	/**
	 * Only sets the volatile flag. run sees it at the top of the next pass, after the current
	 * step, sleep or download finishes.
	 */
	public void requestStop() {
		this.stopped = true;
	}

	/**
	 * Phase for observers: 0 before the first step, 1 waiting for Wi-Fi, 2 fetching info, 3
	 * downloading, 4 installing, 5 deleting, 6 finished.
	 */
	public int getProgressStep() {
		return progressStep;
	}

	public String formatIpAddress(WifiInfo info) {
		if (info == null) {
			return "0.0.0.0";
		}
		int ipaddr = info.getIpAddress();
		return String.format("%d.%d.%d.%d", ipaddr & 0xff, ipaddr >> 8 & 0xff, ipaddr >> 16 & 0xff, ipaddr >> 24 & 0xff);
	}

	public String getCurrentIp() {
		ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			return "0.0.0.0";
		}
		WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return "0.0.0.0";
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		return formatIpAddress(info);
	}

	/**
	 * Each pass sleeps 300 ms by default, 100 ms while watching the installer, 500 ms without
	 * Wi-Fi and 1 s while waiting for usage access.
	 */
	@Override
	@SuppressLint("NewApi")
	public void run() {
		long init = System.currentTimeMillis();
		this.lastCheckTime = 0;

		while (!this.stopped) {
			long now = System.currentTimeMillis();
			// 20초로 실행 제한
			if (state < stateInstall && (now - init) > 20000) {
				// This jumps straight to the delay-and-delete cleanup. For example, a pass that
				// starts 20.1 s after init while still in stateWebInfo never downloads.
				state = stateInstall;
			}

			// Every state step needs a Wi-Fi address; without one the else branch waits instead.
			String ip = getCurrentIp();
			if (!ip.equals("0.0.0.0")) {
				long sleepTime = 300;
				if (this.state == stateInit) {
					// apkFileName is still "0" on this first pass.
					deleteApk(this.apkFileName);
					this.state = stateWifiNone;
				} else if (this.state == stateWifiNone) {
					this.progressStep = stepFetchInfo;

					// The body must hold five comma-separated fields: type, file name, size,
					// version and release version.
					String url = this.infoUrl;
					WebFetcher webFetcher = new WebFetcher();
					webFetcher.setUrl(url);
					String body = webFetcher.fetch();
					body = body.trim();
					String[] info = body.split(",");
					if (5 == info.length) {
						for (int i = 0; i < info.length; i++) {
							String data = info[i];
							if (i == 0) {
								this.apkType = data;
							} else if (i == 1) {
								// The name must contain ".apk" after its first character and be a
								// direct child of downloadDir. Otherwise nothing is downloaded and
								// run goes to cleanup.
								if (data.indexOf(".apk") > 0 && isInDownloadDir(data)) {
									this.apkFileName = data;
								} else {
									this.state = stateInstall;
									this.apkFileName = "0";
									break;
								}
							} else if (i == 2) {
								// size
								this.expectedSize = Long.parseLong(data);
								// A zero or negative size skips to cleanup.
								if (0 >= this.expectedSize) {
									this.state = stateInstall;
									break;
								}
							} else if (i == 3) {
								// version, not used
								this.remoteVersion = data;
							} else if (i == 4) {
								// releaseVersion
								data = data.replace("\\\\n", "").replace("\n", "");
								// The fifth field, with newline markers removed, must equal the
								// release version this thread was built with, or the update is
								// skipped.
								if (!this.releaseVersion.equals(data)) {
									this.state = stateInstall;
									break;
								}
							}
						}
					} else {
						// malformed info ends the update loop
						this.state = stateInstall;
						break;
					}
					// A state still at stateWifiNone means all five fields passed. The flags then
					// record an update in progress under this downloadKey.
					if (this.state == stateWifiNone) {
						deleteApk(this.apkFileName);
						SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("downloading", "1");
						edit.putString("downId", this.downloadKey);
						edit.commit();

						this.state = stateWebInfo;
					}
				} else if (this.state == stateWebInfo) {
					this.progressStep = stepDownload;
					if (this.apkFileName.equals("0")) {
						this.state = stateInstall;
					}
					deleteApk(this.apkFileName);
					// A failed download still enters the install phase. With downloaded false,
					// that phase deletes the partial file at once.
					if (downloadApk(this.apkType, this.releaseVersion, this.apkFileName)) {
						this.state = stateDownloading;
						this.downloaded = true;
					} else {
						// download failed or size mismatch
						this.state = stateInstall;
					}
				} else if (this.state == stateDownloading) {
					this.progressStep = stepInstall;
					// On API 21 and later the hand-off waits for usage access. The settings screen
					// opens once and checks run 1 s apart, but the 20-second cap ends the wait.
					if (this.usageAccessMode > 0 && !hasUsageAccess()) {
						if (this.settingsShown == 0) {
							this.settingsShown = 1;
							openUsageSettings();
						}
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
						continue;
					}
					// A later thread with no file name of its own reads "downFile" back in its
					// install phase.
					SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("downFile", this.apkFileName);
					edit.putString("install", "1");
					edit.commit();
					// Starts the 10-second delay from the hand-off moment.
					this.lastCheckTime = System.currentTimeMillis();
					openFile(this.downloadDir, this.apkFileName);
					this.settingsShown = 0;
					this.state = stateInstall;
				} else if (this.state == stateInstall) {
					this.progressStep = stepDelete;
					boolean inDelay = true;
					// Foreground tracking runs only after a successful download; otherwise
					// lastCheckTime 0 lets deletion start at once.
					if (!this.apkFileName.equals("0") && this.downloaded) {
						String currentPackage = "";
						if (this.usageAccessMode == 0) {
							ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
							if (activityManager != null) {
								// In mode 0, the package of the topmost task is taken as the
								// foreground app.
								List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
								currentPackage = tasks.get(0).topActivity.getPackageName();
								this.usageState.lastEventTime = System.currentTimeMillis();
							}
						} else {
							if (hasUsageAccess()) {
								UsageStatsManager usm = (UsageStatsManager) this.context.getSystemService(Context.USAGE_STATS_SERVICE);
								long nowTime = System.currentTimeMillis();
								long delay = 1000;
								// The first query looks back one hour (3,600,000 ms). Later
								// queries start 1 s before the last seen foreground event, so that
								// event comes back again and the same package stays current while
								// nothing else comes forward.
								if (this.usageState.lastEventTime == 0) {
									delay = (1 * 60) * 60 * 1000;
								}
								UsageEvents usageEvents = usm.queryEvents(this.usageState.lastEventTime == 0 ? nowTime - delay : this.usageState.lastEventTime - 1000, nowTime);
								while (usageEvents.hasNextEvent()) {
									UsageEvents.Event event = new UsageEvents.Event();
									usageEvents.getNextEvent(event);
									String packageName = event.getPackageName();
									// When several foreground moves are in the window, the last
									// one wins.
									if (UsageEvents.Event.MOVE_TO_FOREGROUND == event.getEventType()) {
										this.usageState.lastEventTime = event.getTimeStamp();
										currentPackage = packageName;
									}
								}
							} else if (this.settingsShown == 0) {
								this.settingsShown = 1;
								openUsageSettings();
							}
						}

						if (!currentPackage.equals("")) {
							// While the package installer, the system "android" package or
							// Settings is in front, the delay restarts and polling drops to 100
							// ms.
							if (currentPackage.equals("com.android.packageinstaller") || currentPackage.equals("android") || currentPackage.equals("com.android.settings")
									|| currentPackage.equals("com.google.android.packageinstaller")) {
								this.lastCheckTime = System.currentTimeMillis();
								inDelay = false;
							}
						}
					} else {
						this.lastCheckTime = 0;
					}

					if (inDelay) {
						// Example: if the installer was last seen in front at time t, the first
						// deletion pass runs at t + 10 s or later, with 100 ms polls until then.
						if (now - this.lastCheckTime >= 10000) {
							// Without a name of its own, this thread cleans up the file named in
							// "downFile" by an earlier run.
							if (this.apkFileName.equals("0")) {
								SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
								this.apkFileName = prefs.getString("downFile", this.apkFileName);
							}

							boolean timeout = false;
							File fileWithinMyDir = new File(this.downloadDir + File.separator + this.apkFileName);
							try {
								if (this.deleteStartTime == 0) {
									deleteStartTime = now;
								}
								// Deletion is retried each pass until the file is gone or 3 s have
								// passed since the first attempt. Either outcome moves on and
								// stores "downFile" as "0".
								if ((now - this.deleteStartTime) > 3000) {
									timeout = true;
								}

								if (fileWithinMyDir.exists() && !timeout) {
									fileWithinMyDir.delete();
								} else {
									this.state = stateDelete;
									SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
									SharedPreferences.Editor edit = prefs.edit();
									edit.putString("downFile", "0");
									edit.commit();
								}
							} catch (NullPointerException e) {
								this.state = stateDelete;
							}
						} else {
							sleepTime = 100;
						}
					} else {
						sleepTime = 100;
						// installer still in foreground
					}
				} else if (this.state == stateDelete) {
					// Clears the in-progress flags and stops; the continue lets the loop condition
					// end the run.
					this.progressStep = stepInit + 6;
					SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("downloading", "0");
					edit.putString("downId", "0");
					edit.commit();

					this.stopped = true;
					continue;
				}
				try {
					sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			} else {
				this.progressStep = stepWifiWait;
				// The count is never reset, so the 32nd pass without an address ends the thread,
				// even if such passes are spread out. That is after 31 sleeps of 500 ms, about
				// 15.5 s.
				if (this.wifiRetryCount++ > 30) {
					this.stopped = true;
					continue;
				}
				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
				// While nothing has started, init keeps moving, so the 20-second cap counts from
				// when Wi-Fi first appears.
				if (this.state == stateInit) {
					init = System.currentTimeMillis();
				}
			}
		}

		// This runs on every exit: after stateDelete, after requestStop, after too many passes
		// without Wi-Fi, or after a malformed info line.
		this.progressStep = stepInit + 6;
		if (this.handler != null) {
			this.handler.sendEmptyMessage(96);
		}
	}
}
