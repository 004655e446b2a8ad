/*
 * Runs the launch flow of a student client. It turns away devices by model and brand, holds Wi-Fi
 * and wake locks, and then walks a step machine in processStep that MainHandler drives on the main
 * looper. Worker threads (IpCheckThread, VersionCheckThread, UpdateDownloadThread, plus the
 * LicenseCheckThread and ApkUpdateThread it starts) report back only by posting what codes to the
 * static handler, and each result sets the step field before MSG_STEP re-enters processStep. Login
 * data lives in one SharedPreferences file and goes, with the screen-capture consent result, to
 * UClassClientService in a Bundle, after which the activity releases its locks and finishes.
 */
package com.alledex.uclassclientloginetoosforhuawei;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.runningapps.android.processes.AppUsageHelper;
import com.runningapps.android.processes.models.RunningApp;
import com.alledex.logging.AppQuery;
import com.alledex.logging.DeviceInfo;
import com.alledex.logging.FileLogger;
import com.alledex.logging.Md5Util;
import com.alledex.logging.ServiceLauncher;
import com.alledex.logging.WebFetcher;
import com.alledex.uclassclientloginetoosforhuawei.knox.DeviceAdmin;
import com.alledex.uclassclientloginetoosforhuawei.knox.KnoxHelper;
import com.alledex.uclassclientloginetoosforhuawei.knox.LicenseCheckThread;
import com.alledex.uclassclientloginetoosforhuawei.service.ApkUpdateThread;
import com.alledex.uclassclientloginetoosforhuawei.service.UClassClientService;
import com.alledex.uclassclientloginetoosforhuawei.service.VersionComparator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity 
{
	/**
	 * Request codes for startActivityForResult and requestPermissions; onActivityResult and
	 * onRequestPermissionsResult switch on them, and REQUEST_APP_SETTINGS and
	 * REQUEST_SETTINGS_RESULT only lead to a storage recheck.
	 */
	public static final int REQUEST_DEVICE_ADMIN = 1;
	public static final int RESULT_USAGE_STATS = 2;
	public static final int REQUEST_STORAGE_PERMISSION = 3;
	public static final int REQUEST_APP_SETTINGS = 4;
	public static final int REQUEST_PERMISSION_RESULT = 5;
	public static final int REQUEST_SETTINGS_RESULT = 6;
	private static final int REQUEST_SCREEN_CAPTURE = 100;

	private static final boolean DEBUG_MODE = false;

	private static final String TAG = "MainActivity";
	
	/**
	 * Values of step. processStep advances through them, and any branch that does not return
	 * re-posts MSG_STEP, so the next step runs on a later handler pass.
	 */
	private static final int STEP_INIT = 0;
	private static final int STEP_IP_CHECK = 1;
	private static final int STEP_KNOX = 2;
	private static final int STEP_PERMISSION = 4;
	private static final int STEP_PERMISSION_OK = 5;
	private static final int STEP_UPDATE_CHECK = 6;
	private static final int STEP_UPDATE_DONE = 7;
	private static final int STEP_HELPER_CHECK = 8;
	private static final int STEP_HELPER_DONE = 9;
	private static final int STEP_SHOW_LOGIN = 10;
	private static final int STEP_AUTO_CONNECT = 13;
	private static final int STEP_DONE = 14;
	
	/**
	 * Shared download folder on external storage; UpdateDownloadThread writes the update APK here
	 * and deleteDownloadedApk removes apkFileName from the same folder.
	 */
	private final String downloadDir = Environment.getExternalStorageDirectory() + File.separator + "U-Class";
	private final String apkFileName = "UClassStudent_ets_samsung_lg.apk";
		
	/**
	 * Current position in the launch sequence. processStep writes it, MainHandler writes it when a
	 * worker reports (STEP_KNOX, STEP_UPDATE_DONE, STEP_HELPER_DONE, STEP_DONE), and
	 * checkStoragePermissions writes it once every permission holds.
	 */
	private int step = STEP_INIT;

	private DevicePolicyManager devicePolicyManager = null;
	private ComponentName adminComponent = null;

	private String knoxLicenseKey = "YOUR_KNOX_LICENSE_ID";
	/**
	 * Store page prefix; VersionCheckThread appends the token from the server's url line, and the
	 * update dialog opens the combined string.
	 */
	private String marketUrlPrefix = "market://details?id=";
	private String versionCheckUrl = "http://ee.school-service.example/app/verCheck.jsp?";
	
	/**
	 * currentVersion is filled in onCreate and compared with latestVersion from the version
	 * server. errorMessage carries IpCheckThread's text to the MSG_ERROR toast, because that
	 * message is sent empty.
	 */
	private String currentVersion = "";
	private String latestVersion = "";
	private String errorMessage = "";
	
	private boolean started = false;
	/**
	 * Starts true so the connect button stays hidden until the permission step succeeds in manual
	 * mode; showLoginScreen applies it on every call.
	 */
	private boolean connectButtonHidden = true;
	
	private LicenseCheckThread knoxLicenseTask = null;
	private IpCheckThread ipCheckThread = null;
	private UpdateDownloadThread updateThread = null;
	private ApkUpdateThread helperCheckThread = null;
	
	private BroadcastReceiver screenReceiver = null;
	private WifiManager.WifiLock wifiLock = null;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * booting is true when the saved boot flag read "true", and noInputData is set only in that
	 * case when no login fields were ever saved, which makes onCreate finish at once.
	 * needsLandscape is set for two models in ensureKnoxEnabled and makes the connect button
	 * refuse a portrait display.
	 */
	private boolean booting = false;	
	private boolean noInputData = false;
	private boolean needsLandscape = false;
	/**
	 * 0 runs the manual flow with the IP check and login form; 1, returned by getAutoConnectMode,
	 * skips the form and starts the service with saved data once permissions hold.
	 */
	private int autoConnectMode = 0;
	/**
	 * True while activity_main is the content view; showLoading clears it so the next
	 * initLoginScreen inflates the form again.
	 */
	private boolean layoutReady = false;
	private boolean finishing = false;
	
	private FileLogger logger = null;
	/**
	 * State of the storage-permission retry logic in checkStoragePermissions; the time is stored
	 * again whenever the retry count is zero.
	 */
	private int permissionRetries = 0;
	private long permissionRequestTime = System.currentTimeMillis();
	/**
	 * Result of the screen-capture consent screen, stored in onActivityResult and passed to
	 * UClassClientService in the Bundle; zero and null until the user accepts.
	 */
	private int activityResultCode = 0;
	private Intent activityResultData = null;
	
	/**
	 * Mutable time kept across passes of UpdateDownloadThread's loop, so each usage-events query
	 * starts just before the last foreground event already seen.
	 */
	class TimestampHolder
	{
		public long timestamp;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        // A running client service means a session is already live, so this instance leaves before
        // taking any lock or registering any receiver.
        if(UClassClientService.isRunning()) {
            Toast.makeText(this, R.string.service_already_running, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    
		String modelName = android.os.Build.MODEL;
		
		// These exact model names are refused before any setup, so nothing needs releasing on this
		// path.
		if(modelName.equals("ETOOSPAD5") || modelName.equals("ETOOS247")) 
		{
			Toast.makeText(this, R.string.not_support_company, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

        // Only devices accepted by DeviceInfo's brand check go on.
        if(!DeviceInfo.isHuawei()) {
            Toast.makeText(this, R.string.support_only_huawei, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // For the brand string lge, matched without regard to case, the app must hold
        // READ_FRAME_BUFFER or it leaves; other brands skip this check.
        if(android.os.Build.BRAND.compareToIgnoreCase("lge") == 0) 
        {         	
        	if(PackageManager.PERMISSION_GRANTED == this.getPackageManager().checkPermission("android.permission.READ_FRAME_BUFFER", this.getPackageName()))
        	{
        		Log.i(TAG, "get rfb");
        	}
        	else
        	{
	            Toast.makeText(this, R.string.not_apk_pad_permission, Toast.LENGTH_SHORT).show();
	            finish();
	            return;
        	}
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
        {
        	// Nop
        }

        // From here on, uncaught exceptions on any thread go to CrashLogHandler. The title feature
        // has to be requested before the first setContentView.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		logger = new FileLogger();
		currentVersion = getAppVersion();
		
		logMessage(TAG + " onCreate " + currentVersion, false);

		// Each launch resets the install flag, which UpdateDownloadThread sets to "1" when it
		// opens a downloaded APK.
		SharedPreferences prefs = getSharedPreferences("UClassStudentLoginEtoosForHuawei", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("install", "0");
		editor.commit();

		// A reference-counted Wi-Fi lock and a full wake lock are held while the activity runs;
		// setScreenOn, releaseResourcesAndFinish and onDestroy release or swap them.
		if(wifiLock == null) {
			final WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiMgr.createWifiLock("wifilock");
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}

		if(wakeLock == null) {
			final PowerManager powerMgr = (PowerManager)getSystemService(POWER_SERVICE);
			wakeLock = powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock::MCreate");
			wakeLock.acquire();
		}

		if(screenReceiver == null) {
			screenReceiver = new ScreenStateReceiver();
		}
		
		// Shutdown deletes the update file and finishes, and screen off and on swap the locks
		// through setScreenOn. The receiver is unregistered on both exit paths.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
		
		// Has to run before the noInputData test, because getAutoConnectMode is what sets that
		// flag.
		autoConnectMode = getAutoConnectMode();
		
		if(noInputData) {
			logMessage("No Input Data... Finish", false);
			releaseResourcesAndFinish();
			return;
		}

		// handler is static and shared with worker threads; it is created here before any MSG_STEP
		// is posted.
		handler = new MainHandler(getMainLooper());

		// Manual mode needs a Wi-Fi address for the server IP check, so with none it cleans up and
		// exits. Auto-connect mode starts the step machine with neither the form nor this check.
		if(autoConnectMode == 0 && true == getIpAddress().equals("0.0.0.0"))
		{
			logMessage("Check your wifi connection.", false);
			Toast.makeText(this, R.string.wifi_disconnected, Toast.LENGTH_SHORT).show();
			cleanUpAndExit();	
			return;
		}
		else if(autoConnectMode == 1) {					
			handler.sendEmptyMessage(MainHandler.MSG_STEP);
			return;
		}
		
		// Manual mode shows the form at once, with the connect button hidden, and then starts the
		// step machine at STEP_INIT.
		started = false;

		showLoginScreen();
		handler.sendEmptyMessage(MainHandler.MSG_STEP);
	}

	private String getIpAddress()
	{
		final ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		if(null == connMgr)
			return "0.0.0.0";
		final WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if(null == wifiMgr)
			return "0.0.0.0";
	
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		
		return formatIpAddress(wifiInfo);
	}

    /**
     * Shows the system screen-capture consent screen. The answer comes back in onActivityResult
     * under REQUEST_SCREEN_CAPTURE, which stores it and schedules the permission recheck.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void requestScreenCapture()
    {
    	MediaProjectionManager mpm = (MediaProjectionManager)this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    	Intent captureIntent = mpm.createScreenCaptureIntent();
        startActivityForResult(captureIntent, REQUEST_SCREEN_CAPTURE);
    }
	
	/**
	 * Prompt that cannot be dismissed: OK posts MSG_USAGE_CHECK, which opens the usage-access
	 * settings, and Cancel finishes the activity.
	 */
	private void showUsageStatsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setTitle("")
		.setMessage(getString(R.string.need_usagestats_msg))
		.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {         
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				handler.sendEmptyMessage(MainHandler.MSG_USAGE_CHECK);
			}
		})
		.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {         
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				releaseResourcesAndFinish();
			}
		}).create();
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);	
		dialog.show();
	}
	
	/**
	 * True only when the usage-access settings screen was actually started; false covers both "not
	 * needed" and a failed launch.
	 */
	private boolean checkUsageStatsPermission()
	{
		if(checkUsageAccessAndRequest(this)) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when the launch intent carries CALLER_KEY equal to HELPER_KEY; a missing intent or
	 * extra gives false.
	 */
	private boolean isCallerHelper()
	{
		Intent intent = this.getIntent();
		
		if(intent == null) {
			return false;
		}
		String caller = intent.getStringExtra(Constants.CALLER_KEY);
		
		if(caller == null) {
			return false;
		}
		if(caller.equals(Constants.HELPER_KEY)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void setMainLayoutVisibility(int visibility)
	{
		final LinearLayout mainLayout = this.findViewById(R.id.mainLayout);
		mainLayout.setVisibility(visibility);	
	}
	
	/**
	 * Below API 23 overlays need no grant, and above API 26 the platform answer is used as is. On
	 * 23 through 26 a false from canDrawOverlays is checked a second way: devices matched by
	 * DeviceInfo's Oreo check ask AppOpsManager, and others try to add and remove a zero-size
	 * overlay view, where a successful addView counts as granted.
	 */
	private boolean canDrawOverlay(Context context) 
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { 
			return true;
		}
		else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) { 
			return Settings.canDrawOverlays(context);
		} 
		else { 
			if(Settings.canDrawOverlays(context)) { 
				return true; 
			} 
			if(DeviceInfo.isHuaweiOreo()) { 
				AppOpsManager manager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE); 
				if(manager == null) { 
					return false; 
				} 
				int result = -1; 

				try { 
					// Outside a binder call, getCallingUid gives this app's own uid. Any failure
					// here counts as not allowed.
					result = manager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName()); 
				} 
				catch(Exception e) { 
					return false; 
				} 
				return result == AppOpsManager.MODE_ALLOWED; 
			} 

			try { 
				WindowManager mgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
				if(mgr == null) { 
					return false; 
				} 
				View viewToAdd = new View(context); 
				WindowManager.LayoutParams params = null;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
					params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT); 
				} 
				else { 
					params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT); 
				} 
				viewToAdd.setLayoutParams(params); 
				// addView throws when overlays are not permitted, which lands in the catch and
				// returns false. The view is removed right away, so nothing stays on screen.
				mgr.addView(viewToAdd, params); 
				mgr.removeView(viewToAdd); 
				return true; 
			} 
			catch(Exception e) { 
				e.printStackTrace(); 
			} 
			return false; 
		}
	}

	/**
	 * Swaps the content to the loading window and clears layoutReady, so the login form is rebuilt
	 * later. It hides the cancel button and always returns false.
	 */
	private boolean showLoading(String title, String message)
	{
		layoutReady = false;
		setContentView(R.layout.loading_window);
		
		Window window = getWindow();
		window.setBackgroundDrawable(null);
		
		TextView titleView = findViewById(R.id.loadingTitle);
		if(titleView != null) {
			titleView.setText(title);
		}
		TextView messageView = findViewById(R.id.loadingContent);
		if(messageView != null) {
			messageView.setText(message);
		}
		
	    ImageButton cancelButton = getWindow().findViewById(R.id.btnCancel);
	    cancelButton.setVisibility(View.INVISIBLE);
	    
	    return false;
	}

	/**
	 * Reads the usage-stats app-op for this app's uid. Only MODE_ALLOWED counts, so MODE_DEFAULT
	 * or MODE_IGNORED give false.
	 */
	@SuppressLint({ "NewApi", "InlinedApi", "HandlerLeak" })
	private boolean hasUsageStatsPermission(Context context) 
	{
        AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        int r = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        Log.i(TAG, "USAGE_STATS:" + r);
        
        return (r == AppOpsManager.MODE_ALLOWED);
	}
	
	/**
	 * True when input holds a backslash, a double quote or any of , < > & | : / * ?. For example
	 * "kim/1" is rejected and "kim_1" passes. A null input would throw.
	 */
	private boolean containsInvalidChars(String input)
	{
		if(-1 != input.indexOf("\\"))
			return true;
		if(-1 != input.indexOf("\""))
			return true;
		
		String specialStr = ",<>&|:/*?";
		
		for(int i=0; i < specialStr.length(); i++) 
		{
			if(-1 != input.indexOf(specialStr.charAt(i))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks the form in a fixed order, and each failure shows one dialog and returns: teacher-id
	 * characters, then empty fields and student-name characters, then Korean letters in the
	 * teacher id. On success it saves the three fields, puts them with the last server address,
	 * the port and the capture result into a Bundle, and starts UClassClientService.
	 */
	private View.OnClickListener connectClickListener = new View.OnClickListener() 
	{		
		@Override 
		public void onClick(View v) 
		{
			final EditText teacherIdEdit = findViewById(R.id.editTeacherId);
            // Spaces are stripped from the teacher id before any check, so "ab 12" is stored as
            // "ab12"; the other two fields keep their spaces.
            String teacherId = teacherIdEdit.getText().toString().replace(" ", "");
            
    		if(true == containsInvalidChars(teacherId)) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getString(R.string.info_dlg_title))
				.setMessage(getString(R.string.invalid_text))
				.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {						
					}
				}).show();
				return;
			}                       
            // One bit per empty field (0x08 teacher id, 0x10 number, 0x20 name). Only zero versus
            // non-zero is tested, so every combination gets the same message.
            int errorFlags = 0;
            
            if(teacherId.isEmpty()) {
            	errorFlags |= 0x08;
            }
            final EditText studentNumberEdit = findViewById(R.id.editStudentNumber);
            String studentNumber = studentNumberEdit.getText().toString();
            
            if(studentNumber.isEmpty()) {
            	errorFlags |= 0x10;
            }
            final EditText studentNameEdit = findViewById(R.id.editStudentName);
            final String studentName = studentNameEdit.getText().toString();
            
            if(studentName.isEmpty()) {
            	errorFlags |= 0x20;
            }
            // The name's character check runs before the empty-field dialog, so a name containing
            // a slash is reported as invalid even when another field is empty.
            if(true == containsInvalidChars(studentName)) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getString(R.string.info_dlg_title))
				.setMessage(getString(R.string.invalid_text))
				.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {						
					}
				}).show();
				return;
			}                       
            if(0 != errorFlags) {
                new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.info_dlg_title))
                .setMessage(getString(R.string.info_msg_conninfo_required))
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() 
                {
                	public void onClick(DialogInterface dialog, int which) { 
                	} 
                }).show();
                return;
            }
            // Rejects a teacher id that contains any Hangul jamo or syllable, for example "abc가".
            if(teacherId.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
                new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getString(R.string.info_dlg_title))
                                .setMessage(getString(R.string.webcode_2))
                                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                return;
            }                   
            SharedPreferences prefs = getSharedPreferences("UClassStudentLoginEtoosForHuawei", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

			// The server address and port are not on the form; they come from the last saved
			// values and can be empty strings.
			String ipAddress = prefs.getString("LastRsIpAddress", "");
			String port = prefs.getString("LastRsPort", "");

			editor.putString("TeacherId", teacherId);
            editor.putString("StudentNumber", studentNumber);
            editor.putString("StudentName", studentName);
            editor.commit();
            final Bundle bundle = new Bundle();
            bundle.putString("LastRsIpAddress", ipAddress);
            bundle.putString("LastRsPort", port);
            bundle.putString("TeacherId", teacherId);
            bundle.putString("StudentNumber", studentNumber);
            bundle.putString("StudentName", studentName);
            bundle.putInt("ActivityResultCode", activityResultCode);
            bundle.putParcelable("ActivityResultData", activityResultData);
            
            // On the landscape-only models the service does not start while the display is taller
            // than it is wide; an 800x1280 display shows the rotate message.
            if(needsLandscape) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(displayMetrics);
				int width = displayMetrics.widthPixels;
				int height = displayMetrics.heightPixels;
	
				if(width < height)
				{
					new AlertDialog.Builder(MainActivity.this)
	                .setTitle(getString(R.string.info_dlg_title))
	                .setMessage(getString(R.string.landscape_msg))
	                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() 
	                {
	                	public void onClick(DialogInterface dialog, int which) { 
	                		
	                	} 
	                }).show();
	                return;
				}
            }
            // Clears a pending timeout so it cannot fire cleanUpAndExit after the service has been
            // started.
            if(MainActivity.handler != null) {
            	MainActivity.handler.removeMessages(MainHandler.MSG_TIMEOUT);
            }
            Intent intent = new Intent(MainActivity.this, UClassClientService.class);
            intent.putExtras(bundle);
            // The activity finishes right after the handoff; from here the service works only from
            // the Bundle.
            ServiceLauncher.start(getApplicationContext(), intent);
            releaseResourcesAndFinish();
		}
	};

	/**
	 * Cancel deletes any downloaded update file before finishing.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			cleanUpAndExit();
		}
	};
	
	/**
	 * Usage access is needed on API 21 and above, except on model T108. For the brand lge with
	 * READ_FRAME_BUFFER, the current app-op mode is only logged and does not change the result.
	 */
	@SuppressLint("NewApi")
	private boolean needsUsageAccess(Context context) 
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}
		
        if(android.os.Build.BRAND.compareToIgnoreCase("lge") == 0) {         	
        	if(PackageManager.PERMISSION_GRANTED == this.getPackageManager().checkPermission("android.permission.READ_FRAME_BUFFER", context.getPackageName())) {
				AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
				int r = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.getPackageName());
				Log.i(TAG, "USAGE_STATS:" + r);
        	} 
        }
	    if(Build.MODEL.equals("T108")) {
	    	return false;
	    }
		return true;	    
	}
	
	/**
	 * Opens the usage-access settings when access is needed and missing, and returns true only if
	 * that screen launched; its result comes back under RESULT_USAGE_STATS.
	 */
	@SuppressLint("NewApi")
	private boolean checkUsageAccessAndRequest(Context context)
	{
		if(needsUsageAccess(context) == false) {
			return false;
		}		
		if(hasUsageStatsPermission(context) == false)
		{
			Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			try {
				startActivityForResult(intent, RESULT_USAGE_STATS);			
				return true;
			}
			catch(Exception e) 
			{
				return false;
			}
			 
		}
		return false;
	}
	
	/**
	 * Permission gate for API 23 and above, checked in order: storage read and write, then
	 * overlay, then usage access. Each missing grant shows a request or dialog and returns false,
	 * and the flow resumes through MSG_PERMISSION_RECHECK. When everything holds and justCheck is
	 * false, it sets STEP_PERMISSION_OK and posts MSG_STEP; below API 23 it goes straight to that
	 * point.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkStoragePermissions(boolean justCheck) 
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  
		{			
			int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			int writePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if(readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED)
			{			
				// Keeps re-requesting while the user denies, but switches to a dialog that links
				// to the app's settings. With the first request made at time T, the second and
				// third requests always go out. Once three requests have been made, the dialog
				// replaces the fourth or fifth request if less than 1000 ms have passed since T,
				// and once five have been made it always shows.
				boolean showDialog = false;
				
				if(permissionRetries == 0) {
					permissionRequestTime = System.currentTimeMillis();
				}
				else if(permissionRetries >= 3) 
				{
					long timeDiff = (System.currentTimeMillis() - permissionRequestTime);
					showDialog = (timeDiff < 1000 || permissionRetries >= 5);
				}
				if(true == showDialog)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					AlertDialog dialog = builder.setTitle("")
					.setMessage(getString(R.string.need_application_permission_write_storage_allow_msg))
					.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() 
					{
						@Override public void onClick(DialogInterface dialog, int which) 
						{
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_PERMISSION_RESULT);
						}
					})
					.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							releaseResourcesAndFinish();
						}
					}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
					return false;
				}
				permissionRetries++;
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION); 
				return false;
			}
			// Reset once both grants hold, so a later denial starts counting and timing again.
			permissionRetries = 0;

			if(!canDrawOverlay(this))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog dialog = builder.setTitle("")
				.setMessage(getString(R.string.need_overlay_msg))
				.setPositiveButton(getString(R.string.ok_btn),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// On devices matched by DeviceInfo's Oreo check, the activity exits right
						// after opening the overlay settings, so the app has to be started again
						// after the grant.
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_PERMISSION_RESULT);
					    
					    if(DeviceInfo.isHuaweiOreo()) {
					    	cleanUpAndExit();
					    }

					}
				}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);	
				dialog.show();
				return false;
			}
			// Checked last, so the usage dialog appears only after storage and overlay are
			// granted.
			if(needsUsageAccess(this) && !hasUsageStatsPermission(this)) {
				showUsageStatsDialog();
				return false;
			}
		}
		if(!justCheck) {
			step = STEP_PERMISSION_OK;
			if(handler != null) {
				handler.sendEmptyMessage(MainHandler.MSG_STEP);
			}
		}
		return true;
	}

	/**
	 * A storage grant resets the retry count and then falls through, so both codes post
	 * MSG_PERMISSION_RECHECK and checkStoragePermissions decides what is still missing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch(requestCode) {
		case REQUEST_STORAGE_PERMISSION:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionRetries = 0;
			}
		case REQUEST_APP_SETTINGS:
			handler.sendEmptyMessage(MainHandler.MSG_PERMISSION_RECHECK);
			break;
		}
	}
	
	/**
	 * Starts at most one UpdateDownloadThread. The thread clears updateThread when it ends and
	 * posts 42, which moves the flow to STEP_UPDATE_DONE. As a daemon it does not keep the process
	 * alive.
	 */
	private void startUpdateCheck() 
	{
		if(updateThread == null)
		{
			final long startTime = Calendar.getInstance().getTimeInMillis();
			updateThread = new UpdateDownloadThread(MainActivity.this, startTime, "2.0LoginApkHUAWEI", "0", "UClassStudentLoginEtoosForHuawei");
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}

	/**
	 * Starts a single ApkUpdateThread for the helper app and passes it the shared handler;
	 * MainHandler treats what 96 as STEP_HELPER_DONE.
	 */
	private void startHelperCheck()
	{
		if(helperCheckThread != null) {
			return;
		}
		long startTime = Calendar.getInstance().getTimeInMillis();
		helperCheckThread = new ApkUpdateThread(this, startTime, "2.0LoginApkHelper", "0", "UClassStudentLoginEtoosForHuawei", handler);
		helperCheckThread.setDaemon(true);
		helperCheckThread.start();
	}
	
	/**
	 * Only asks the thread to stop; it neither waits nor clears helperCheckThread.
	 */
	private void stopHelperCheck() {
		if(helperCheckThread == null) {
			return;
		}
		helperCheckThread.requestStop();
	}
	
	/**
	 * Polling state machine: fetch the update metadata, download the APK, open it for install,
	 * wait while an installer or settings screen is in front, then delete the file and report with
	 * what 42. Each pass sleeps 100 to 300 ms, and the state only moves forward from IDLE to
	 * CLEANUP.
	 */
	class UpdateDownloadThread extends Thread 
	{
		private static final int STATE_IDLE = 0;
		private static final int STATE_FETCH_INFO = 1;
		private static final int STATE_DOWNLOAD = 2;
		private static final int STATE_VERIFY = 3;
		private static final int STATE_WAIT_INSTALL = 4;
		private static final int STATE_CLEANUP = 5;
		
		private Context context = null;
		private long startTime = 0;
		private String dateKey = "";
		private String apkInfoUrl = "http://ee.school-service.example/app/update/GetApkFileInfo.jsp?";
		private String apkDownloadUrl = "http://ee.school-service.example/app/update/DownloadApkFile.jsp?";
		private String releaseVersion = "";
		private String apkType = "0";
		private String apkFileName = "0";
		private volatile boolean stopRequested = false;
		private int state = STATE_IDLE;
		private String prefsName = "";
		private String downloadStatus = "0";
		/**
		 * Uses the activity's folder; a dir argument of "0" picks the same value again.
		 */
		private String downloadDir = MainActivity.this.downloadDir;
		private long remoteFileSize = 0;
		private String remoteVersion = "0";
		/**
		 * lastInstallTime marks when the installer was opened or last seen in front. firstWaitTime
		 * marks the first pass on which the ten-second wait had run out, and opens a three-second
		 * force-delete window.
		 */
		private long lastInstallTime = 0;
		private long firstWaitTime = 0;
		private boolean downloaded = false;
		private TimestampHolder usageTimestamp = new TimestampHolder();
		/**
		 * 0 on API 21 and below reads the top task directly; 1 on API 22 and 23 can fall back to
		 * AppUsageHelper; 2 on API 24 and above relies on usage events only.
		 */
		private int apiLevelMode = 1;
		/**
		 * Set to 1 once the usage-access screen has been opened, so it is not opened again on
		 * every pass; reset after the APK is opened.
		 */
		private int usageAccessRequested = 0;
		
		public UpdateDownloadThread(Context context, long startTime, String releaseVersion, String dir, String prefs)
		{
			this.context = context;
			this.startTime = startTime;
			this.prefsName = prefs;
			
			if(dir.equals("0")) {
				this.downloadDir = MainActivity.this.downloadDir;
			}
			this.releaseVersion = releaseVersion;
			// The appended time makes each info request URL differ from the previous one.
			this.apkInfoUrl = this.apkInfoUrl + "releaseversion=" + this.releaseVersion + "&dummy=" + Calendar.getInstance().getTimeInMillis();
			// Two-digit year, month and day followed by the start millis; saved as downId to tag
			// this download run.
			this.dateKey = new SimpleDateFormat("yy-MM-dd", Locale.getDefault()).format(new Date()) + String.valueOf(startTime);
			usageTimestamp.timestamp = 0;
			
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { //Nougat
				apiLevelMode = 2;
			}
			else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				apiLevelMode = 1;
			}
			else {
				apiLevelMode = 0;
			}
		}
		
		private void openUrlShortcut(File file)
		{
            String url = "";

			try
			{
	            FileInputStream fStream = new FileInputStream(file);
	            BufferedReader bReader = new BufferedReader(new InputStreamReader(fStream));
	            String line;
	            
	            while((line = bReader.readLine()) != null)
	            {
	            	if(0 == line.indexOf("URL="))
	            	{
	            		url = line.substring(4);
	            		break;
	            	}
	            	else if(0 == line.indexOf("http://")) {
	            		url = line;
	            	}
	            }
	            fStream.close();
	            
	            if(0 < url.length())
	            {
		            Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent.setData(Uri.parse(url));
	                context.startActivity(intent);
	            }
			}
			catch(Exception ex) { }
		}
		
		private void openDownloadedFile(String filePath, String fileName) 
		{
			File file = new File(filePath, fileName);
			
			if(!file.isFile()) {
				return;
			}
			MimeTypeMap map = MimeTypeMap.getSingleton();
			String ext = file.getName().substring((file.getName().lastIndexOf(".") + 1));			
			ext = ext.toLowerCase();
			
			if(ext.equals("website") || ext.equals("url")) {
				openUrlShortcut(file);
			}
			else 
			{
				String type = map.getMimeTypeFromExtension(ext);
				
				if(type == null)
				{				
					type = "*/*";
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = null;
				
				// From API 24 a file Uri in an intent is refused, so a FileProvider Uri under the
				// package name plus ".fileprovider" is used, with read and write grants.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					uri = Uri.fromFile(file);
				}
				else {
					String pkg = context.getPackageName();
					uri = FileProvider.getUriForFile(context, pkg + ".fileprovider", file);					
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
                intent.setDataAndType(uri, type);
	            
	            try {
	                context.startActivity(intent);
	            }
	            catch(ActivityNotFoundException ex) {
	            	// this worker thread has no looper: the toast is shown from the main thread
	            	MainActivity.this.runOnUiThread(new Runnable() {
	            		@Override
	            		public void run() {
	            			Toast.makeText(context, R.string.mimetype_not_found_app, Toast.LENGTH_SHORT).show();
	            		}
	            	});
	            }
			}
		}
		
		/**
		 * True when the file is gone or never existed; false only when delete fails.
		 */
		private boolean deleteFile(String fileName) 
		{
			String path = downloadDir + File.separator;
			File file = new File(path + fileName);

			if(file.exists()) {
				return file.delete();
			}
			return true;			
		}
		
		/**
		 * Streams the GET response into downloadDir in 1 KB chunks. It succeeds only when the
		 * written length equals remoteFileSize from the info reply: a size of 1048576 with 1000000
		 * bytes written returns false. Any exception also returns false.
		 */
		private boolean downloadApkFile(String type, String version, String fileName) 
		{
		    try {
		        URL url = null;
		        String fileUrl = apkDownloadUrl + "type=" + type + "&releaseversion=" + version;  
		        url = new URL(fileUrl);
		        
		        HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
		        conn.setRequestMethod("GET");  
		        conn.connect();  
		        
		        // If the folder cannot be created, opening the output stream throws and the method
		        // returns false.
		        File dirStat = new File(MainActivity.this.downloadDir);
		        
		        if(!dirStat.exists()) {
		        	dirStat.mkdirs();
		        }
		        File file = new File(downloadDir + File.separator + fileName);
		        
		        FileOutputStream fos = new FileOutputStream(file);  
		        InputStream is = conn.getInputStream();
		        
		        byte[] buffer = new byte[1024];  
		        int len = 0;  
		        
		        while((len = is.read(buffer)) != -1) {  
		                fos.write(buffer, 0, len);  
		        }
		        fos.close();  
		        is.close();
		        
		        conn.disconnect();
		        
		        return file.length() == remoteFileSize;
		    } 
			catch(Exception ex) {
		    	ex.printStackTrace();
		    }
		    return false;
		}

		@SuppressLint({ "NewApi", "InlinedApi", "HandlerLeak" })
		private boolean hasUsageAccess()
		{
			@SuppressWarnings("deprecation")
			AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
	        int r = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
	        return (r == AppOpsManager.MODE_ALLOWED);
		}
		
		@SuppressLint("NewApi")
		private void requestUsageAccess() 
		{
			Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			try {
				context.startActivity(intent);
			}
			catch(Exception e) {}
		}
		
		/**
		 * versionName of the installed app, or "0" when the package lookup fails; used to decide
		 * whether the remote version is newer.
		 */
		private String getCurrentVersion() 
		{
			PackageInfo packageInfo;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} 
			catch(PackageManager.NameNotFoundException e) 
			{
				return "0";
			}		
			return packageInfo.versionName;
		}
		
		/**
		 * Sets a volatile flag that is read at the top of each pass, so the loop ends after at
		 * most one more sleep.
		 */
		public void stopThread() 
		{
			stopRequested = true;	
		}
		
		@Override
		@SuppressLint("NewApi")
		public void run() 
		{
			// firstTick anchors the twenty-second limit for reaching WAIT_INSTALL.
			long firstTick = System.currentTimeMillis();
			long currentTime = 0;
			lastInstallTime = 0;

			while(!stopRequested) 
			{
				currentTime = System.currentTimeMillis();
				
				// Any state before WAIT_INSTALL gives up 20 seconds after firstTick. The check
				// only runs between passes, so a download already in progress is not cut short.
				if(state < STATE_WAIT_INSTALL)
				{
					if((currentTime - firstTick) > 1000 * 20) 
					{
						state = STATE_WAIT_INSTALL;
					}
				}
				// Without a Wi-Fi address the thread waits; while still IDLE it also moves
				// firstTick forward, so the twenty seconds count from when Wi-Fi comes up.
				if(MainActivity.this.getIpAddress().equals("0.0.0.0"))
				{
					try {
						sleep(500);
					}
					catch(InterruptedException e) {}
					
					if(state == STATE_IDLE) {
						firstTick = System.currentTimeMillis();
					}
					continue;
				}
				
				long delayTime = 300;
				
				if(state == STATE_IDLE)
				{
					// Removes a leftover file with the same name before asking the server.
					deleteFile(apkFileName);
					state = STATE_FETCH_INFO;
					delayTime = 300;
				}
				else if(state == STATE_FETCH_INFO)
				{
					String response = "";
					String url = this.apkInfoUrl;
					WebFetcher fetcher = new WebFetcher();
					
					fetcher.setUrl(url);
					response = fetcher.fetch();
					response.trim();
					// The info reply must have exactly five comma-separated fields: type, a file
					// name containing .apk, a size above zero, a version newer than the installed
					// one, and the release version echoed back. A reply with any other count
					// leaves the while loop at once, so the thread ends and posts 42.
					String[] tokens = response.split(",");
					
					if(5 != tokens.length)
					{
						state = STATE_WAIT_INSTALL;
						break;
					}
					
					// A valid field continues the loop. A failed field falls through to
					// WAIT_INSTALL and stops parsing, which skips the download.
					for(int i=0; i < tokens.length; i++)
					{
						String token = tokens[i];
						
						if(i == 0) {
							this.apkType = token;
							continue;
						}
						else if(i == 1)
						{
							// indexOf greater than zero also needs at least one character before
							// .apk, so a bare ".apk" is refused.
							if(token.indexOf(".apk") > 0) {
								this.apkFileName = token;
								continue;
							}
							else
							{
								state = STATE_WAIT_INSTALL;
								this.apkFileName = "0";
								break;
							}
						}
						else if(i == 2)
						{
							remoteFileSize = Long.parseLong(token);
							
							if(0 < remoteFileSize) {
								continue;
							}
						}
						else if(i == 3)
						{
							VersionComparator vc = new VersionComparator();
							
							if(vc.compare(token, this.getCurrentVersion()) > 0)
							{
								this.remoteVersion = token;	
								continue;
							}
						}
						else
						{						
							if(i == 4)
							{
								// Removes a sequence of two backslashes followed by n, and real
								// newlines, from the last field before the exact match against
								// releaseVersion.
								String vStr = token.replace("\\\\n", "").replace("\n", "");
								
								if(this.releaseVersion.equals(vStr))
									continue;
							}
						}
						state = STATE_WAIT_INSTALL;
						break;
					}
					
					if(state == STATE_FETCH_INFO)
					{
						// Marks a download in progress, tagged with downId in prefs, before
						// switching to DOWNLOAD.
						deleteFile(apkFileName);
						SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
						
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("downloading", "1");
						editor.putString("downId", this.dateKey);
						editor.commit();
						state = STATE_DOWNLOAD;
					}
					delayTime = 300;
				}
				else if(state == STATE_DOWNLOAD)
				{
					if(apkFileName.equals("0")) {
						state = STATE_WAIT_INSTALL;
					}
					deleteFile(apkFileName);
					
					// A matching download sets downloaded, which WAIT_INSTALL needs before it
					// watches the foreground app.
					if(downloadApkFile(apkType, this.releaseVersion, apkFileName)) {
						state = STATE_VERIFY;
						downloaded = true;
					}
					else {						
						state = STATE_WAIT_INSTALL;
					}
					delayTime = 300;
				}
				else if(state == STATE_VERIFY)
				{
					// On API 22 and above, usage access must be granted before the installer
					// opens, so WAIT_INSTALL can see the foreground app. The first pass opens the
					// settings screen. Later passes on API 22 and 23 reopen it only while
					// AppUsageHelper lists this app, and API 24 and above just waits. Each waiting
					// pass sleeps one second, and the twenty-second limit still applies.
					if(apiLevelMode > 0) 
					{
						if(hasUsageAccess() == false)
						{
							if(usageAccessRequested == 0) 
							{
								usageAccessRequested = 1;
								requestUsageAccess();
							}
							else if(apiLevelMode >= 2)
							{
							}
							else
							{
								List<RunningApp> apps = AppUsageHelper.getRunningApps(context);
								boolean isSameApp = false;
								
								for(RunningApp app : apps)
								{
									if(app.packageName.equals(context.getPackageName())) {
										isSameApp = true;
										break;
									}
								}
								if(isSameApp) {
									requestUsageAccess();
								}
							}
							try {
								sleep(1000);
							}
							catch (InterruptedException e) {}
							continue;
						}					
					}				
					// Records the file name and sets install to "1"; onCreate writes "0" again on
					// each launch.
					SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);

					SharedPreferences.Editor editor = prefs.edit();

					editor.putString("downFile", apkFileName);
					editor.putString("install", "1");					
					editor.commit();
					
					// Starting the ten-second wait here gives the installer time to come up before
					// WAIT_INSTALL looks at the foreground app.
					lastInstallTime = System.currentTimeMillis();
					openDownloadedFile(downloadDir, this.apkFileName);
					usageAccessRequested = 0;
					state = STATE_WAIT_INSTALL;
					delayTime = 300;
				}
				else if(state == STATE_WAIT_INSTALL)
				{
					// Finds the foreground package in the way the API level allows: the top
					// running task on API 21 and below; the latest MOVE_TO_FOREGROUND usage event
					// when usage access is held; otherwise a one-time settings request; otherwise
					// the first AppUsageHelper entry on API 22 and 23.
					if(!apkFileName.equals("0") && downloaded)
					{
				        String foregroundApp = "";
				        
				        if(apiLevelMode == 0)
				        {
				        	ActivityManager activityManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
					        if(activityManager != null)
					        {
						        List<ActivityManager.RunningTaskInfo> processes = activityManager.getRunningTasks(1);
				                ComponentName componentName = processes.get(0).topActivity;
				                foregroundApp = componentName.getPackageName();	
				                usageTimestamp.timestamp = System.currentTimeMillis();
					        }
				        }
				        else if(hasUsageAccess()) 
				        {
			                UsageStatsManager mUsageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
			                long endTime = System.currentTimeMillis();
			                // The query starts one second before the last foreground event seen,
			                // or one hour back on the first query. A last event at time t gives
			                // the range t minus 1000 up to now, and the latest matching event in
			                // that range wins.
			                long startTime = usageTimestamp.timestamp;

			                if(usageTimestamp.timestamp == 0) {
			                    startTime = endTime - 3600*1000;
			                }
			                else {
			                	startTime = startTime - 1000;
			                }
			                UsageEvents uEvents = mUsageStatsManager.queryEvents(startTime, endTime);
			                
			                while(uEvents.hasNextEvent()) 
			                {
			                    UsageEvents.Event e = new UsageEvents.Event();
			                    uEvents.getNextEvent(e);
			                    String appName = e.getPackageName();			
			                    int eventType = e.getEventType();
			                    
			                    if(UsageEvents.Event.MOVE_TO_FOREGROUND == eventType)
			                    {
			                    	usageTimestamp.timestamp = e.getTimeStamp();
			                    	foregroundApp = appName;
			                    }
			                }	
				        }
				        else if(usageAccessRequested == 0) 
				        {
				        	usageAccessRequested = 1;
				        	requestUsageAccess();
				        }
				        else if(apiLevelMode < 2)
				        {
				        	List<RunningApp> apps = AppUsageHelper.getRunningApps(context);
				        	
				        	for(RunningApp app : apps)
				        	{
				        		foregroundApp = app.packageName;
				        		break;	
				        	}
				        }				        
				        // Only installer and settings packages extend the wait; with any other app
				        // in front, the ten seconds run out.
				        if(!foregroundApp.equals("")) 
				        {
				        	if(foregroundApp.equals("com.android.packageinstaller") || foregroundApp.equals("android") ||	        				        					 					
				        		 foregroundApp.equals("com.android.settings") ||
				        		 foregroundApp.equals("com.google.android.packageinstaller")) {
				        		// installer or settings in front: the wait below restarts from now
				        		lastInstallTime = System.currentTimeMillis();
				        		delayTime = 100;
				        	}
				        }
					}
					else {
						// With nothing downloaded the wait is already over, because currentTime
						// minus zero is far past ten seconds.
						lastInstallTime = 0;
					}
					
					// After ten quiet seconds the APK file is removed. An existing file is deleted
					// on the first such pass, and the next pass finds it gone, moves to CLEANUP
					// and clears downFile. If the file still exists more than three seconds after
					// the first such pass, CLEANUP is forced.
					if((currentTime - lastInstallTime) >= 1000 * 10)
					{
						String downFileName = "0";
						
						// With no name from this run, the name saved by an earlier run is used, so
						// a file left by a previous launch is removed too.
						if(apkFileName.equals("0"))
						{
							SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
							this.apkFileName = prefs.getString("downFile", downFileName);
						}
						String path = downloadDir + File.separator;
						File file = null;
						
						try {
							file = new File(path + this.apkFileName);
							boolean forceDelete = false;
							
							if(firstWaitTime == 0) {
								firstWaitTime = currentTime;
							}							
							if((currentTime - firstWaitTime) > 1000 * 3) {
								forceDelete = true;
							}
							
							if(!file.exists() || forceDelete)
							{
								state = STATE_CLEANUP;
								SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("downFile", "0");
								editor.commit();
							}
							else {
								file.delete();
							}
						}
						catch(NullPointerException e) {
							state = STATE_CLEANUP;
						}
						delayTime = 300;
					}
					else {
						delayTime = 100;
					}
				}
				else if(state == STATE_CLEANUP)
				{
					// Clears the download markers in prefs, stops the loop and posts 42.
					SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("downloading", "0");
					editor.putString("downId", "0");
					editor.commit();
					stopRequested = true;
					
					handler.sendEmptyMessage(42);
					continue;
				}
				
				try {
					sleep(delayTime);
				} 
				catch(InterruptedException e) {}		
			}
			// Every exit from the loop clears the field and posts 42, including a stop from
			// stopThread or a reply without five fields, so the step machine is never left waiting
			// on this thread.
			MainActivity.this.updateThread = null;
			
			if(handler != null) {
				handler.sendEmptyMessage(42);
			}
		}
	}
	
	/**
	 * Exit path for errors and Cancel: first removes apkFileName from downloadDir, then releases
	 * the locks and finishes.
	 */
	private void cleanUpAndExit()
	{
		deleteDownloadedApk();
		releaseResourcesAndFinish();
	}
	
	/**
	 * Uses the activity's fixed apkFileName, not the name the update thread read from the server.
	 */
	private boolean deleteDownloadedApk() {
		String path = downloadDir + File.separator;
		File file = new File(path + this.apkFileName);
		
		if(file.exists()) {
			return file.delete();
		}
		return true;
	}
	
	/**
	 * Sends the user to the home screen in a new task that is kept out of recents.
	 */
	@SuppressWarnings("unused")
	private void goHome()
	{
		Intent intent = new Intent();  
		intent.setAction(Intent.ACTION_MAIN);  
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);		
	}
	
	@SuppressWarnings("unused")
	private void removeShortcut()
	{
		Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		
		Intent removeIntent = new Intent();
		removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(removeIntent);
	}
	
	/**
	 * Asks the launcher to add an icon without duplicates, and records isShortcut in prefs.
	 */
	@SuppressWarnings("unused")
	private void addShortcut()
	{
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, getClass().getName());
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra("duplicate", false);
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(addIntent);
		
		SharedPreferences.Editor editor = getSharedPreferences("UClassStudentLoginEtoosForHuawei", MODE_PRIVATE).edit();
		editor.putBoolean("isShortcut", true);
		editor.commit();
	}
	
	/**
	 * Asks the version server for the latest version, sending the current millisecond time, and
	 * parses its key:value lines. It posts MSG_UPDATE_FOUND only when a non-empty url line was
	 * present, the hash line matches, and the installed version sorts lower; otherwise the thread
	 * ends silently.
	 */
	class VersionCheckThread extends Thread
	{
		@Override
		public void run() 
		{
			boolean res = false;
			Calendar calendar = Calendar.getInstance();
			String time = String.valueOf(calendar.getTimeInMillis());	
			String str = time;
			String md5text = Md5Util.md5(str).toLowerCase();
			String uri = versionCheckUrl + "val1=" + time + "&val2=" + "loginforhuawei";
			String response = "";
			WebFetcher fetcher = new WebFetcher();
			fetcher.setUrl(uri);
			response = fetcher.fetch();
			response.trim();
			String hash = "";
			String[] tokens = response.split("\n");
			
			// Lines are applied in order, so a url line sets res to true even after result:false,
			// and a later result:false clears it again.
			for(int i=0; i < tokens.length; i++)
			{
				String token = tokens[i];
				
				if(token.equals("result:false")) {
					res = false;
				}
				else if(token.indexOf("code:") >= 0)
				{
					final String code = token.replace("code:", "");
				}
				else if(token.indexOf("hash:") >= 0)
				{
					hash = token.replace("hash:", "");
				}
				else if(token.indexOf("version:") >= 0)
				{
					latestVersion = token.replace("version:", "");
				}
				else if(token.indexOf("url:") >= 0)
				{
					token = token.replace("url:", "");
					if(!token.equals("")){
						marketUrlPrefix = marketUrlPrefix + token;
						res = true;
					}
				}
			}
			// The expected hash is the lowercased md5 of the same time string with "_" appended;
			// with time 1000 the hash line must equal md5 of "1000_".
			md5text = Md5Util.md5(str + "_").toLowerCase();
			str = md5text;
			
			if(res == true && 0 != hash.compareTo(str)) {
				res = false;
			}
			if(res == true)
			{
				// A negative comparison means currentVersion sorts below latestVersion.
				if(new VersionComparator().compare(currentVersion, latestVersion) < 0) {
					handler.sendEmptyMessage(MainHandler.MSG_UPDATE_FOUND);
				}
			}
		}
	}
	
	/**
	 * Reports this device's IP, MAC, model, brand and saved ids to the IP check service. It turns
	 * the reply into either MSG_KNOX_RETRY, which continues to the license step, or an error toast
	 * followed by exit through MSG_ERROR.
	 */
	class IpCheckThread extends Thread
	{
		String ipCheckUrl = "http://ee.school-service.example/app/rsinfo/checkIpInfo5.jsp?";
		Context context = null;
		
		IpCheckThread(Context context)
		{
			this.context = context;
		}

		@Override
		public void run()
		{
			boolean res = false;
			String ip = getIpAddress();
			String mac = getMacAddress();
			SharedPreferences prefs = getSharedPreferences("UClassStudentLoginEtoosForHuawei", MODE_PRIVATE);
			String tid = prefs.getString("TeacherId", "");
			String sid = prefs.getString("StudentNumber", "");
			// Spaces in the model become underscores, and it is cut to 45 characters before going
			// into the key and the query.
			String model = Build.MODEL.replace(" ", "_");
			
			if(model.length() > 45) {
				model = model.substring(0, 45);
			}
			String company = Build.BRAND;
			Calendar calendar = Calendar.getInstance();
			String time = String.valueOf(calendar.getTimeInMillis());
			String key = time;
			
			// Request key: time, ".", ip, "0:", mac, ":", ip, teacher id, model, student number
			// and brand, joined and md5-hashed in lower case; the server receives it as val2.
			key = key + "." + ip + "0:" + mac + ":" + ip + tid + model + sid + company;	
			key = Md5Util.md5(key).toLowerCase();
			String uri = ipCheckUrl + "val1=" + time + "&val2=" + key + "&val3=" + ip + "&mac=" + mac + "&pip=" + ip + "&tid=" + tid + "&did=" + model + "&sid=" + sid + "&ver=" + getAppVersion() + "&dos=" + Build.VERSION.RELEASE + "&cid=" + company;
			String response = "";
			WebFetcher fetcher = new WebFetcher();
			fetcher.setUrl(uri);
			response = fetcher.fetch();
			response.trim();
			String code = "";
			int count = 0;
			String str = "";
			String[] tokens = response.split("\n");
			
			// A result line, a code line and a non-empty message line each add one to count; str
			// keeps the text of the last message line.
			for(int i=0; i < tokens.length; i++)
			{
				String token = tokens[i];
				
				if(token.equals("result:false")) {
					res = false;
					count++;
				}
				else if(token.equals("result:true")) 
				{
					res = true;
					count++;
				}
				else if(token.indexOf("code:") >= 0) 
				{
					code = token.replace("code:", "");
					count++;
				}
				else if(token.indexOf("message:") >= 0) 
				{
					token = token.replace("message:", "");
					
					if(!token.equals("")) {
						count++;
					}
					str = token;
				}
			}
			String msg = "";
			
			if(count <= 3 && count > 10) 
			{
				msg = context.getString(R.string.webcode_1);
			}
			else 
			{
				// A successful reply must have result:true, code 0, and a message equal to md5 of
				// the request key (a hash of the hash); any other reply with a true result gets
				// the generic error.
				String md5text = Md5Util.md5(key).toLowerCase();

				if(res == false) {
					// On a false result, codes 3, 4 and 5 map to the unregistered-IP,
					// unregistered-MAC and unsupported-company messages; any other code gets the
					// generic one.
					if(code.equals("3")) {
						msg = context.getString(R.string.unregistered_ip);
					}
					else if(code.equals("4")) {
						msg = context.getString(R.string.unregistered_mac);
					}
					else if(code.equals("5")) {
						msg = context.getString(R.string.not_support_company);
					}
					else {
						msg = context.getString(R.string.webcode_1);
					}
				}
				else {
					if(!md5text.equals(str) || !code.equals("0")) {
						msg = context.getString(R.string.webcode_1);
						res = false;
					}
					else
					{
						handler.sendEmptyMessage(MainHandler.MSG_KNOX_RETRY);
						return;
					}
				}
			}
			// errorMessage is set before posting, so the handler reads it on the main thread when
			// MSG_ERROR arrives.
			if(res == false)
			{
				errorMessage = msg;
				handler.sendEmptyMessage(MainHandler.MSG_ERROR);	
			}
		}
	}

    /**
     * Runs on the main looper and serialises every step change: workers post codes here, and steps
     * only advance inside handleMessage through processStep.
     */
    public final class MainHandler extends Handler
    {
        /**
         * MSG_START through MSG_BACK are 0 to 8 in order; the others are fixed values, and 42 and
         * 96 are handled as bare numbers below.
         */
        public static final int MSG_START = 0;
        public static final int MSG_IDLE = MSG_START + 1;
        public static final int MSG_KNOX = MSG_IDLE + 1;
        public static final int MSG_UPDATE_FOUND = MSG_KNOX + 1;
        public static final int MSG_KNOX_RETRY = MSG_UPDATE_FOUND + 1;
        public static final int MSG_ERROR = MSG_KNOX_RETRY + 1;
        public static final int MSG_TIMEOUT = MSG_ERROR + 1;
        public static final int MSG_RESET_STEP = MSG_TIMEOUT + 1;
        public static final int MSG_BACK = MSG_RESET_STEP + 1;
        public static final int MSG_DATA_TEXT = 12;
        public static final int MSG_USAGE_CHECK = 13;
		public static final int MSG_PERMISSION_RECHECK = 15;
		public static final int MSG_STEP = 17;
		public static final int MSG_TOAST = 74;
		public static final int MSG_DONE = 94;

        public MainHandler(Looper looper)
        {
        	super(looper);
        }
        
        @Override
        public void handleMessage(Message message)
        {
            final int what = message.what;
            String msg = "";
            
            switch(what)
            {
	            // Re-enters processStep at the current step; the license receiver posts this after
	            // a successful activation.
	            case MSG_START:
	            	handler.sendEmptyMessage(MainHandler.MSG_STEP);
	            	break;
	            case MSG_IDLE:
	            	break;       	
	            // Reads the key from knoxLicenseTask and activates it; nothing happens when the
	            // task or its key is empty.
	            case MSG_KNOX:
	            	activateKnoxLicense();
	            	break;
	            // Dialog that cannot be dismissed; its only button opens the store page and exits
	            // the activity.
	            case MSG_UPDATE_FOUND:
	            	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	    			builder.setMessage(getString(R.string.updater_msg))
	    	               .setCancelable(false)
	    	               .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
	    	                   public void onClick(DialogInterface dialog, int id) {
	    	                	   Intent intent = new Intent(Intent.ACTION_VIEW);	        	   				
	    	                	   intent.setData(Uri.parse(marketUrlPrefix));
	    	                	   startActivity(intent);
	    	                	   cleanUpAndExit();
	    	                   }
	    	               });
	    			builder.create();
	    			builder.show();
	            	break;
	            // Drops queued duplicates so a single IP success runs the license step only once.
	            case MSG_KNOX_RETRY:
	            	handler.removeMessages(MainHandler.MSG_KNOX_RETRY);
            		step = STEP_KNOX;
	            	handler.sendEmptyMessage(MainHandler.MSG_STEP);
	            	break;
	            // Timeout stops the update thread, then falls through: the toast shared with
	            // MSG_ERROR shows the timeout text, and MSG_BACK's cleanUpAndExit ends the
	            // activity. MSG_ERROR shows errorMessage instead.
	            case MSG_TIMEOUT:
	            	if(updateThread != null) {
	            		updateThread.stopThread();
	            	}
	            	msg = getString(R.string.wait_timeout);
            	case MSG_ERROR:
	            	if(MSG_ERROR == what) {
	            		msg = errorMessage;
	            	}
        			showToast(msg);
        			msg = "";
	            case MSG_BACK:
	    			cleanUpAndExit();
	            	break;
	            // Shows the bundled text on the loading window; other queued texts of this kind
	            // are dropped.
	            case MSG_DATA_TEXT:
	            	handler.removeMessages(MSG_DATA_TEXT);
	            	final Bundle data = message.getData();
	            	String text = data.getString("data");
	            	showLoading("", text);
	            	break;
	            case MSG_USAGE_CHECK:
	            	handler.removeMessages(MSG_USAGE_CHECK);
	            	checkUsageStatsPermission();
	            	break;
	            case MSG_PERMISSION_RECHECK:
	            	handler.removeMessages(MSG_PERMISSION_RECHECK);
	            	checkStoragePermissions(false);
	            	break;
	            // Removing queued MSG_STEP before processStep keeps several posts from running the
	            // same step more than once.
	            case MSG_STEP:
	            	handler.removeMessages(MSG_STEP);
	            	processStep();
	            	break;
	            // UpdateDownloadThread sends this when it ends; the flow goes on to the helper
	            // check whatever the update outcome.
	            case 42:
	            	step = STEP_UPDATE_DONE;
	            	processStep();
	            	break;
	            // Shows the bundled text, then exits through cleanUpAndExit.
	            case MSG_TOAST:
	            	final Bundle bundle = message.getData();
	            	final String data2 = bundle.getString("data");
	            	showToast(data2);
	            	cleanUpAndExit();
	            	break;
	            case MSG_DONE:
	            	handler.removeMessages(MSG_DONE);
	            	step = STEP_DONE;
	            	processStep();
	            	break;
	            // 96 ends the helper-app wait and moves on to the login form.
	            case 96: 
	            	step = STEP_HELPER_DONE;
	            	processStep();
	            	break;
            }
        }
    }
	
	/**
	 * Static so worker threads and other classes can reach the live activity's handler; it is
	 * created in onCreate or initLoginScreen.
	 */
	public static MainHandler handler = null;
	
	/**
	 * INVISIBLE keeps the button's space in the layout, so showing it later does not move the
	 * other views.
	 */
	private void setConnectButtonHidden(boolean hidden)
	{
		final ImageButton button = findViewById(R.id.btnConnect);
		
		if(!hidden) {
			button.setVisibility(View.VISIBLE);
		}
		else {
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reports VISIBLE only when the form is inflated and its main layout is visible; before
	 * inflation the view is not looked up.
	 */
	private int getLayoutVisibility() 
	{
		if(!layoutReady) {
			return View.INVISIBLE;
		}
		final LinearLayout mainLayout = findViewById(R.id.mainLayout);
		
		if(mainLayout.getVisibility() != View.VISIBLE) {
			return View.INVISIBLE;
		}
		return View.VISIBLE;
	}

	private void hideLayoutIfVisible()
	{
		int visibility = getLayoutVisibility();
		
		if(visibility == View.VISIBLE) {
			setMainLayoutVisibility(View.GONE);
		}
	}

	/**
	 * initLoginScreen returns false on the call that inflates the form, so the main layout is
	 * forced visible only on a later call, when the form already exists. The connect button state
	 * is applied in both cases.
	 */
	private void showLoginScreen()
	{
		if(initLoginScreen())
		{
			setMainLayoutVisibility(View.VISIBLE);
		}
		setConnectButtonHidden(connectButtonHidden);
	}

	private boolean initLoginScreen()
	{
		if(layoutReady) {
			return true;
		}
		if(handler == null) {
			handler = new MainHandler(getMainLooper());
		}
		setContentView(R.layout.activity_main);
		Window window = getWindow();
		window.setBackgroundDrawable(null);
		// Keeps the display on while the form is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PackageInfo info = null;
		
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView titleView = findViewById(R.id.mainTitle);
		
		if(titleView != null) 
		{
			// The title shows the activity title, a dash and the versionName, or only the title
			// when the package lookup failed.
			String text = (info == null) ? getTitle() + "" : getTitle() + " - " + info.versionName;
			titleView.setText(text);
		}		
		SharedPreferences prefs = getSharedPreferences("UClassStudentLoginEtoosForHuawei", MODE_PRIVATE);
		
	    final EditText teacherIdEdit = findViewById(R.id.editTeacherId);
	    // Fields are prefilled from the last values saved by the connect button.
	    teacherIdEdit.setText(prefs.getString("TeacherId", ""));
	    
	    final EditText studentNumberEdit = findViewById(R.id.editStudentNumber);
	    studentNumberEdit.setText(prefs.getString("StudentNumber", ""));
	    
	    final EditText studentNameEdit = findViewById(R.id.editStudentName);
	    studentNameEdit.setText(prefs.getString("StudentName", ""));
		
		prefs.getBoolean("isShortcut", false);
		
		final ImageButton connectButton = findViewById(R.id.btnConnect);
		connectButton.setOnClickListener(connectClickListener);
		final ImageButton cancelButton = findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(cancelClickListener);
		layoutReady = true;
		
		return false;
	}
	
	/**
	 * Each branch either starts asynchronous work and returns, leaving a worker, a dialog or an
	 * activity result to set step and post again, or sets the next step and falls to the end,
	 * which posts MSG_STEP. In manual mode the path is INIT, IP_CHECK, KNOX, PERMISSION,
	 * PERMISSION_OK, UPDATE_CHECK, UPDATE_DONE, HELPER_CHECK, SHOW_LOGIN. Auto-connect skips the
	 * IP, license, update and helper steps and ends in AUTO_CONNECT.
	 */
	private void processStep()
	{
		Log.i(TAG, "Step : " + step);
		if(step == STEP_INIT) {
			step = STEP_IP_CHECK;
		}
		else if(step == STEP_IP_CHECK)
		{
			// IpCheckThread decides what happens next: success posts MSG_KNOX_RETRY, and failure
			// posts MSG_ERROR.
			if(autoConnectMode == 0) {
				ipCheckThread = new IpCheckThread(this);
				ipCheckThread.start();
				return;
			}
			else
			{				
				step = STEP_PERMISSION;
			}
		}
		else if(step == STEP_KNOX)
		{
			// While license or admin setup is pending, step stays STEP_KNOX; the device-admin
			// result or the license receiver later posts MSG_STEP or MSG_START to try again.
			if(!ensureKnoxEnabled())
			{
				if(autoConnectMode == 0) 
				{
					logMessage("Knox Not Enable show Login", false);
				}
				return;
			}
			else {				
				step = STEP_PERMISSION;
			}
		}
		else if(step == STEP_PERMISSION)
		{
			// Manual mode needs an active device admin; the admin request's result re-posts
			// MSG_STEP to retry this step.
			if(autoConnectMode == 0 && !checkDeviceAdmin()) {
				return;
			}
			
			logMessage("Permission check start", false);
			// Below API 21 there is no screen-capture consent, so the storage recheck runs
			// directly; otherwise the consent result schedules it.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				handler.sendEmptyMessage(MainHandler.MSG_PERMISSION_RECHECK);
				return;
			}
			requestScreenCapture();
			return;
		}
		else if(step == STEP_PERMISSION_OK)
		{
			logMessage("Permission ok autoConnect:" + autoConnectMode, false);
			if(autoConnectMode == 1) {
				step = STEP_AUTO_CONNECT;
			}
			else
			{
				connectButtonHidden = false;
				step = STEP_UPDATE_CHECK;
			}
		}
		else if(step == STEP_UPDATE_CHECK)
		{
			logMessage("Update check", false);
			// The loading window replaces the form while both update threads run. The end of
			// UpdateDownloadThread posts 42, and VersionCheckThread can only step in with the
			// update dialog.
			postMessageToHandler(handler, getString(R.string.check_for_updates));
			startUpdateCheck();	
			new VersionCheckThread().start();
			return;
		}
		else if(step == STEP_UPDATE_DONE)
		{				
			logMessage("Update Done", false);
			step = STEP_HELPER_CHECK;
		}
		else if(step == STEP_HELPER_CHECK)
		{
			// If the helper package is missing, ApkUpdateThread runs and what 96 later continues
			// to the form; otherwise the flow goes straight to the form.
			if(!AppQuery.isAppInstalled(this, "com.alledex.uclasshelperforetoos"))
			{
				logMessage("Heler app not installed", false);
				postMessageToHandler(handler, getString(R.string.check_for_helper_app));
				startHelperCheck();
				return;
			}
			else {
				logMessage("Heler app installed", false);
				step = STEP_SHOW_LOGIN;
			}
		}
		else if(step == STEP_HELPER_DONE)
		{
			step = STEP_SHOW_LOGIN;
		}
		else if(step == STEP_SHOW_LOGIN)
		{
			logMessage("show Login", false);
			
			showLoginScreen();
			return;
		}
		else if(step == STEP_AUTO_CONNECT)
		{
			logMessage("autoConnect()", false);
			connectAutomatically();
			return;
		}
				
		if(handler != null) {
			handler.sendEmptyMessage(MainHandler.MSG_STEP);
		}
	}

	/**
	 * Returns true at once when KnoxHelper reports no support. Otherwise it needs an active device
	 * admin and one of two management permissions. A missing admin opens the admin request; a
	 * missing permission restarts LicenseCheckThread, whose key MSG_KNOX then activates. Returns
	 * false while either is pending.
	 */
	private boolean ensureKnoxEnabled()
	{
		if(!KnoxHelper.isKnoxSupported()) {
			return true;
		}
		if(adminComponent == null) {
			adminComponent = new ComponentName(MainActivity.this, DeviceAdmin.class);
		}
		if(devicePolicyManager == null) {
			devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
		// needsLandscape is set only on this path, so it stays false when KnoxHelper reports no
		// support.
		if(android.os.Build.MODEL.equals("SHV-E230K") || android.os.Build.MODEL.equals("SHW-M480W")) {
			needsLandscape = true;
		}
		
		if(isDeviceAdminActive() && hasKnoxPermission()) {
			return true;
		}
		if(!isDeviceAdminActive()) {
			requestDeviceAdmin();
		}
		else if(!hasKnoxPermission()) 
		{				
			// The previous license task is released before a new one starts, so only one key
			// request runs at a time.
			if(knoxLicenseTask != null) 
			{
				knoxLicenseTask.release();
				knoxLicenseTask = null;
			}
			knoxLicenseTask = new LicenseCheckThread(handler, this, knoxLicenseKey);
			knoxLicenseTask.setDaemon(true);
			knoxLicenseTask.start();
		}
		return false;
	}

	/**
	 * The admin half of ensureKnoxEnabled: true when the admin is active, otherwise it opens the
	 * admin request and returns false.
	 */
	private boolean checkDeviceAdmin()
	{
		if(adminComponent == null) {
			adminComponent = new ComponentName(this, DeviceAdmin.class);
		}
		if(devicePolicyManager == null) {
			devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		}		
		if(isDeviceAdminActive()) {
			return true;
		}
		if(!isDeviceAdminActive()) {
			requestDeviceAdmin();
		}
		return false;
	}
	
	/**
	 * True if this package holds either management permission; any lookup error counts as not
	 * granted.
	 */
	private boolean hasKnoxPermission()
	{
		try
		{
			PackageManager pm = getPackageManager();
			
			if(pm.checkPermission("android.permission.sec.MDM_APP_MGMT", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
			else if(pm.checkPermission("com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		catch(Exception ex) {}
		return false;
	}
	
	/**
	 * Handles the license status broadcast once, unregistering itself first. On "success" it posts
	 * MSG_START so the license step runs again and passes. On failure it shows the invalid-license
	 * text for error 201 or the raw code otherwise, then finishes.
	 */
	BroadcastReceiver knoxLicenseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if(action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS"))
			{
				try {
					unregisterReceiver(knoxLicenseReceiver);
				}
				catch(Exception re) {}
				Bundle extras = intent.getExtras();
				String licenseStatus = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
				int err = extras.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE");
				
				if(licenseStatus.equals("success"))
				{
					handler.sendEmptyMessage(MainHandler.MSG_START);	
				}
				else
				{
					if(err == 201)
					{
						String msg = getString(R.string.err_kpe_licence_invalid_license);
						showToast(msg);
					}
					else {
						String msg = "Knox Error Code:" + err;
						showToast(msg);
					}
					releaseResourcesAndFinish();
				}
			}
		}
	};

	/**
	 * Needs a knoxLicenseTask with a non-empty key. The status receiver is registered only when
	 * KnoxHelper reports its API unavailable; exceptions from activation are swallowed and give
	 * false.
	 */
	private boolean activateKnoxLicense()
	{
		if(knoxLicenseTask == null) {
			return false;
		}
		String key = knoxLicenseTask.getResult();
		
		if(key.equals("")) {
			return false;
		}
		
		try
		{
			if(!KnoxHelper.isKnoxApiAvailable()) 
			{
				final IntentFilter filter = new IntentFilter();				
				filter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
				registerReceiver(knoxLicenseReceiver, filter);
			}
			
			KnoxHelper.activateLicense2(MainActivity.this, key);
			
			return true;
		}
		catch(Exception ive) {}
		
	    return false;
	}
	
	public String formatIpAddress(WifiInfo wi)
	{
		if(null == wi) {
			return "0.0.0.0";
		}
		int ip = wi.getIpAddress();
		
		return String.format("%d.%d.%d.%d", (ip & 0xFF), (ip >> 8 & 0xFF), (ip >> 16 & 0xFF), (ip >> 24 & 0xFF));
	}
	
	public String getAppVersion()
	{
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch(PackageManager.NameNotFoundException e) {
			return "0";
		}		
		return packageInfo.versionName;
	}

    /**
     * Wraps text in a MSG_DATA_TEXT message under the key "data" for the loading window; with a
     * null handler the text is dropped.
     */
    public void postMessageToHandler(Handler handler, String data)
    {
    	if(handler != null) 
    	{
    		Message msg = new Message();            
            Bundle bundle = new Bundle();                        
            bundle.putString("data", data);
            msg.what = MainHandler.MSG_DATA_TEXT;
            msg.setData(bundle);
            handler.sendMessage(msg);
    	}
    }
    
    void showToast(String message)
    {
    	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Does nothing once releaseResourcesAndFinish has dropped the logger.
	 */
	public void logMessage(String message, boolean appendTime)
	{
		if(logger == null) {
			return;
		}
		logger.writeLine(message, appendTime);
	}
	
	/**
	 * on true releases both the Wi-Fi lock and the wake lock. on false replaces them with a fresh
	 * Wi-Fi lock and a partial wake lock, so the CPU and Wi-Fi stay up while the display is off.
	 */
	public void setScreenOn(boolean on)
	{	
		setWifiLock(on);

	    if(wakeLock != null)
	    {
			wakeLock.release();
			wakeLock = null;
	    }
		if(on) {
			return;
		}
		final PowerManager powerMgr = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);		
	    wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock::ScreenOff");
	    wakeLock.acquire();
	}
	
	/**
	 * False until ensureKnoxEnabled or checkDeviceAdmin has filled in both fields.
	 */
	boolean isDeviceAdminActive() 
	{
		if(null == adminComponent || null == devicePolicyManager) {
			return false;
		}
		return devicePolicyManager.isAdminActive(adminComponent);
	}

	/**
	 * Opens the system device-admin prompt; onActivityResult handles REQUEST_DEVICE_ADMIN. A
	 * failed launch is ignored, and the flow keeps waiting.
	 */
	void requestDeviceAdmin() 
	{		
		try
		{
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_active_text));
			startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
		}
		catch(Exception ex) {}
	}
	
	/**
	 * Always releases the held lock first; only turnOn false acquires a new one, which matches
	 * setScreenOn's meaning of its flag.
	 */
	public void setWifiLock(boolean turnOn) 
	{
		if(wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
		}
		if(turnOn) {
			return;
		}		
		final WifiManager wMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wMgr.createWifiLock("wifilock");
		wifiLock.setReferenceCounted(true);
		wifiLock.acquire(); 
	}
	
	/**
	 * Returns fixed error text instead of null when a service or the connection info is missing.
	 */
	public String getWifiSsid()
	{
		final ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(null == connMgr) {
			return "connect service error";
		}
		final WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if(null == wifiMgr) {
			return "wifimanager null";
		}
		final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		
		if(null == wifiInfo) {
			return "wifi info error";
		}
		return wifiInfo.getSSID();
	}

	/**
	 * From API 23 the wlan0 interface address is tried first. Otherwise, or when that is empty,
	 * WifiInfo's address is used with spaces removed, and "none" when a service or the info is
	 * missing.
	 */
	public String getMacAddress()
	{
		String wlanMac = "";
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			wlanMac = getWlanMacAddress();
			
			if(!wlanMac.equals("")) {
				return wlanMac;
			}
		}
		final WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if(null == wifiMgr) {
			return "none";
		}
		final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		
		if(null == wifiInfo) {
			return "none";
		}
		String mac = wifiInfo.getMacAddress().replace(" ", "");
		
		if(mac.equals(" ")) {
			mac = "none";
		}
		return mac;
	}

	/**
	 * Formats the wlan0 hardware bytes as upper-case two-digit hex joined by colons, so bytes 0x0A
	 * and 0xFF give "0A:FF". Returns "" when there is no wlan0, no address, or any error.
	 */
	public String getWlanMacAddress()
	{
	    try
	    {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	    	
	        for(NetworkInterface ni : interfaces)
	        {
	            if(ni.getName().equalsIgnoreCase("wlan0")) 
	            {
	                byte[] macBytes = ni.getHardwareAddress();

	                if(macBytes == null) {
	                	return "";
	                }
	                StringBuilder macText = new StringBuilder();
	                
	                for(byte b : macBytes)
	                {
	                    // Masking with 0xFF maps negative bytes to 0 to 255, so -1 becomes ff, and
	                    // single digits get a leading zero.
	                    String hex = Integer.toHexString(b & 0xFF);
	                    
	                    if(hex.length() == 1) {
	                    	hex = "0" + hex;
	                    }
	                    macText.append(hex.toUpperCase() + ":");
	                }	                
	                if(macText.length() > 0)
	                {
	                	macText.deleteCharAt(macText.length() - 1);
	                }
	                return macText.toString();
	            }
	        }
	    }
	    catch(Exception ex) {}
	    return "";
	}
	
	/**
	 * Feeds results back into the step machine. An active admin, a usage grant or a return from
	 * any settings screen posts a step or a permission recheck. Refusals in manual mode log and
	 * exit through cleanUpAndExit, while auto-connect mode retries.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean showAlert = false;
		String msg = "";
		
		switch(requestCode)
		{
			case REQUEST_DEVICE_ADMIN:
			{
	            // step is still KNOX or PERMISSION here, so MSG_STEP re-runs the check that asked
	            // for the admin.
	            if(isDeviceAdminActive()) 
	            {
					handler.sendEmptyMessage(MainHandler.MSG_STEP);
					return;	
	            }
				else if(autoConnectMode == 1)
				{	
					if(handler != null) {
						handler.sendEmptyMessage(MainHandler.MSG_STEP);
					}
            		return;            		
				}
				msg = "Knox(LG) Admin not Enable.. finish";
				showAlert = true;
				break;
			}
			case RESULT_USAGE_STATS:
			{
				if(hasUsageStatsPermission(this)) 
				{
					if(handler != null) 
					{
						handler.sendEmptyMessage(MainHandler.MSG_PERMISSION_RECHECK);
					}
				}
				else
				{
					// Leaving the usage-access screen without a grant ends the activity.
					releaseResourcesAndFinish();
				}
				break;
            }
			case REQUEST_PERMISSION_RESULT:
			{
				handler.sendEmptyMessage(MainHandler.MSG_PERMISSION_RECHECK);
				break;
            }
            case REQUEST_SETTINGS_RESULT:
	        {
	        	handler.sendEmptyMessage(MainHandler.MSG_PERMISSION_RECHECK);
	        	break;
	        }
            case REQUEST_SCREEN_CAPTURE:
            {
            	if(resultCode != Activity.RESULT_OK)
            	{
            		if(autoConnectMode == 1) 
            		{
            			logMessage("MP Permission Not Get.. rePermission", false);
            			// In auto-connect mode a refusal asks again at once.
            			requestScreenCapture();
            		}
            		else {
                		msg = "MP Permission Not Get.. finish";
                    	showAlert = true;
            		}
            	}
        		else
        		{
            		// The consent result is kept for the service Bundle, and the permission
            		// recheck is posted 500 ms later.
            		activityResultCode = resultCode;
            		activityResultData = data;            		
            		handler.sendEmptyMessageDelayed(MainHandler.MSG_PERMISSION_RECHECK, 500);
        		}
            	break;
            }
		}
		if(showAlert) 
		{
    		logMessage(msg, false);
    		this.cleanUpAndExit();
		}
	}

	/**
	 * Starts the service from saved values only; getAutoConnectMode already required all five of
	 * them to be non-empty.
	 */
	private void connectAutomatically()
	{
		SharedPreferences prefs = getSharedPreferences("UClassStudentLoginEtoosForHuawei", MODE_PRIVATE);
		
		final String ipAddress = prefs.getString("LastRsIpAddress", "");		
		final String port = prefs.getString("LastRsPort", "");		
		final String teacherId = prefs.getString("TeacherId", "");		
		final String studentNumber = prefs.getString("StudentNumber", "");		
		final String studentName = prefs.getString("StudentName", "");
		final Bundle bundle = new Bundle();
		
		bundle.putString("LastRsIpAddress", ipAddress);
        bundle.putString("LastRsPort", port);
        bundle.putString("TeacherId", teacherId);
        bundle.putString("StudentNumber", studentNumber);
        bundle.putString("StudentName", studentName);
        bundle.putInt("ActivityResultCode", activityResultCode);
        bundle.putParcelable("ActivityResultData", activityResultData);
        Intent intent = new Intent(MainActivity.this, UClassClientService.class);
        intent.putExtras(bundle);
        ServiceLauncher.start(getApplicationContext(), intent);		
		releaseResourcesAndFinish();
	}
	
	/**
	 * Reads the boot flag and then clears it. Returns 1 only when teacher id, server address,
	 * port, student number and name are all saved and AUTO_START_KEY is "true"; a saved port of ""
	 * gives 0. With no teacher id it also sets noInputData when booting and both number and name
	 * are empty.
	 */
	private int getAutoConnectMode()
	{		
		SharedPreferences prefs = getSharedPreferences("UClassStudentLoginEtoosForHuawei", MODE_PRIVATE);
		String bootingKey = prefs.getString(Constants.BOOTING_KEY, "false");
		
		if(bootingKey.equals("true")) {
			booting = true;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.BOOTING_KEY, "false");
		
		// IsBootingCheckService is reset to "false" unless this launch came from the boot flag.
		if(booting == false) {
			editor.putString("IsBootingCheckService", "false");
		}
		editor.commit();
		
		String id = prefs.getString("TeacherId", "");
		
		if(id.equals("")) 
		{
			if(booting) {
				String num = prefs.getString("StudentNumber", "");	
				String name = prefs.getString("StudentName", "");
				
				if(num.equals("") && name.equals("")) {
					noInputData = true;
				}
			}
			return 0;
		}
		String ipAddress = prefs.getString("LastRsIpAddress", "");
				
		if(ipAddress.equals("")) {
			return 0;
		}			
		String port = prefs.getString("LastRsPort", "");
		
		if(port.equals("")) {
			return 0;
		}
		String teacherId = prefs.getString("TeacherId", "");
		
		if(teacherId.equals("")) {
			return 0;
		}
		String studentNumber = prefs.getString("StudentNumber", "");
		
		if(studentNumber.equals("")) {
			return 0;
		}
		String studentName = prefs.getString("StudentName", "");
		
		if(studentName.equals("")) {
			return 0;
		}
		String autoConnectKey = prefs.getString(Constants.AUTO_START_KEY, "false");
		
		if(!autoConnectKey.equals("true")) {
			return 0;
		}
		return 1;
	}

	@Override
	protected void onDestroy()
	{
		// leaving with Back or a destroy by the system skips releaseResourcesAndFinish
		if(screenReceiver != null)
		{
			try {
				unregisterReceiver(screenReceiver);
			}
			catch(Exception re) {}
		}
		screenReceiver = null;
		// Releases both locks through setScreenOn's true branch.
		setScreenOn(true);
		super.onDestroy();
	}

	/**
	 * Common exit: unregisters the screen receiver, gives the update thread up to 200 ms to end
	 * before asking it to stop, releases both locks, drops the logger and finishes. It does not
	 * delete the downloaded file.
	 */
	private void releaseResourcesAndFinish()
	{
		if(screenReceiver != null)
		{
			try {
				unregisterReceiver(screenReceiver);
			}
			catch(Exception re) {}
		}
		screenReceiver = null;

		if(updateThread != null)
		{
			try {
				// The thread clears updateThread itself when it ends, which is why updateThread is
				// checked for null again after join.
				updateThread.join(200);
			}
			catch(Exception e) {}
			
			if(updateThread != null) {
				updateThread.stopThread();
			}
		}
		if(wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
		}
		if(wakeLock != null) 
		{
			wakeLock.release();
			wakeLock = null;
		}		
		if(logger != null) {
			logger = null;
		}
		finishing = true;
		finish();
	}
	
	/**
	 * After half a second it ends the whole process with System.exit, not only the activity.
	 */
	public class ExitThread extends Thread
	{
		@Override
		public void run() 
		{
			try {
				sleep(500);
			}
			catch (InterruptedException e) {}
			System.exit(0);
		}
	}
	
	/**
	 * Registered in onCreate for shutdown and screen on and off. Shutdown exits through
	 * cleanUpAndExit, and screen changes swap the locks through setScreenOn.
	 */
	public class ScreenStateReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(action.equals(Intent.ACTION_SHUTDOWN)) {
            	cleanUpAndExit();
            	return;
            }
            if(Intent.ACTION_SCREEN_OFF.equals(action))
            {
            	setScreenOn(false);
            }
            else if(Intent.ACTION_SCREEN_ON.equals(action))
            {
            	setScreenOn(true);
            }
        }
    }
}
