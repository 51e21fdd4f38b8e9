/*
 * Runs the screen for an incoming bridge request, built from the intent's "cid", "dial_number" and
 * "expired_time" extras. onCreate shows the contact name or raw cid and posts an incoming
 * notification. It schedules a ring to start after 1 second and a 60-second timeout that calls
 * missed(). Take saves a TAKE record and places a call to the dial number, while decline saves a
 * DECLINE record and closes the screen. A call-state listener also ends the request as missed if a
 * phone call rings or goes off-hook before the ring runnable takes the wake lock. onDestroy
 * cancels timers, notification, listener and wake lock, then restores the crash handler onCreate
 * replaced.
 */
package com.quaririo.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.quaririo.DialMain;
import com.quaririo.bridge.utils.BridgeMediaManager;
import com.quaririo.db.DBManager;
import com.quaririo.db.PushRecordData;
import com.quaririo.maaltalk.R;
import com.quaririo.ui.MarshmallowResponse;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

public class DialBridge extends Activity {
	/**
	 * Tag passed to every Log call in this class, including the nested crash handler.
	 */
	private static final String THIS_FILE = "DIAL070_BRIDGE";
	/**
	 * Intent action put on the incoming-call notification, so tapping it asks for a bridge screen
	 * with the same cid, dial number and expiry extras.
	 */
	public static final String ACTION_BRIDGE_UI = "com.quaririo.bridge.action.BRIDGE";
			
    /**
     * Request code that onRequestPermissionsResult must match before it places the call or offers
     * the settings dialog.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
	private static final int REQUEST = 112;
	/**
	 * Static handle to the showing bridge: set in onCreate, cleared in onDestroy and in the crash
	 * handler.
	 */
	public static Activity mBridge = null;
	/**
	 * Values accepted by setTitleForCall; any other value falls back to the incoming title.
	 */
	private static final int CALL_INCOMING = 1;
	private static final int CALL_CONNECTING = 2;
	private static final int CALL_DISCONNECTED = 3;
	private static final int BRIDGE_NOTIF_ID = 3001;
	/**
	 * Used by cancelCallNotification; showNotificationForCall posts with the literal 3002, so the
	 * two must stay equal or the incoming notification is never removed.
	 */
	private static final int CALL_NOTIF_ID = 3002;
	private ImageButton takeCallButton;
	private ImageButton declineCallButton;
	private TextView remoteName;
	private String mCid;
	/**
	 * Handler that was installed before onCreate; kept so the crash handler can chain to it and
	 * onDestroy can put it back.
	 */
	private Thread.UncaughtExceptionHandler          defaultUEH;
	public BridgeMediaManager mediaManager = null;
	private Handler autoCloseHandler = null;
	private Runnable autoCloseRunnable = null;
	private Handler setMediaHandler = null;
	private Runnable setMediaRunnable = null;
	private TextView title;
	private String mDial_Number = null;
	private Context mContext = null;
	private Notification inCallNotification = null;
	private Notification missedCallNotification = null;
	private static final String CHANNEL_ID = "channel_01";

	private NotificationManager notificationManager = null;
	private TelephonyManager mTelephonyManager = null;
	private String mDisplay_name = null;
	/**
	 * Delay before the auto-close marks the request missed; onCreate reads the extra but then
	 * always sets 60000 ms.
	 */
	private Long mExpired_time = 60000L; // 1 min
	/**
	 * Delay between onCreate and the ring start, so the ring begins 1000 ms after the screen is
	 * created.
	 */
	private Long mMedia_time = 1000L; // 1 sec
	private LinearLayout mBridgeButtons;
	/**
	 * Set only by the take button, so onDestroy keeps the connecting title instead of switching to
	 * disconnected.
	 */
	private boolean mIncoming = false;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * True from the moment the ring runnable acquires the wake lock until releaseLockResource;
	 * while true, call-state changes are ignored.
	 */
	private boolean mWakeLock = false;
	private PowerManager powerManager = null;

	/**
	 * Registered in onCreate and removed by listen_none; it stops the pending ring and ends the
	 * request as missed when a phone call rings or goes off-hook.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (!mWakeLock) {

				if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
					cancelMediaStart();
					missed();
				}
			}
		}
	};
	
	/**
	 * Replaces any earlier timeout, then posts a runnable that calls missed() after delayTime on
	 * the looper of the calling thread (the main thread from onCreate).
	 */
	private void setAutoClose(long delayTime) {

		cancelAutoClose();
		Log.d(THIS_FILE, "setAutoClose ("+delayTime+")");
		autoCloseRunnable = new Runnable() {
			@Override
			public void run() {
				missed();
			}
		};
		
		autoCloseHandler = new Handler();
		autoCloseHandler.postDelayed(autoCloseRunnable, delayTime);
	}
		
	/**
	 * Removes the pending timeout if one is posted and clears both fields, so repeated calls do
	 * nothing.
	 */
	private void cancelAutoClose() {
		if (autoCloseHandler != null) {
			Log.d(THIS_FILE, "cancelAutoClose !!");
			if (autoCloseRunnable != null) {
				autoCloseHandler.removeCallbacks(autoCloseRunnable);
				autoCloseRunnable = null;
			}
			autoCloseHandler = null;
		}
	}

	/**
	 * Posts a runnable that takes the wake lock if it is not held, then creates, starts and rings
	 * a media manager only when none exists yet. The runnable stays referenced after it runs, so
	 * cancelMediaStart can still stop the ring.
	 */
	private void setMediaStart(final Context context, long delayTime) {

		Log.d(THIS_FILE, "setMediaStart ("+delayTime+")");
		
		setMediaRunnable = new Runnable() {
			@Override
			public void run() {
				
				if (wakeLock != null) {
					if (!wakeLock.isHeld()) {
						Log.d(THIS_FILE, "Acquire wake up lock");
						wakeLock.acquire();
						mWakeLock = true;
					}
				}
				
				if(mediaManager == null) {
					mediaManager = new BridgeMediaManager(context);
					mediaManager.startService();
					if (mediaManager != null) {
						mediaManager.startRing();
					}
				}
			}
		};
		
		setMediaHandler = new Handler();
		setMediaHandler.postDelayed(setMediaRunnable, delayTime);
	}
		
	/**
	 * Acts only while the runnable is referenced: it drops any pending run and stops the ring
	 * through stopRing, which also nulls mediaManager.
	 */
	private void cancelMediaStart() {
		if (setMediaHandler != null) {
			Log.d(THIS_FILE, "cancelMediaStart !!");
			if (setMediaRunnable != null) {
				setMediaHandler.removeCallbacks(setMediaRunnable);
				setMediaRunnable = null;
				if (mediaManager != null) {
					stopRing();
				}
			}
			setMediaHandler = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(THIS_FILE, "onCreate");
		super.onCreate(savedInstanceState);
		
		DebugLog.d("onCreate() --> Bridge");
		setContentView(R.layout.in_call_bridge);
	       /*
         * Install the exception handler for this app which send the current app to the main entry if crash.
         *
         */
        defaultUEH    = Thread.getDefaultUncaughtExceptionHandler();
        // From here on, a crash on any thread goes to DefaultExceptionHandler, which passes it on
        // to the saved previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this, defaultUEH));
        
		mBridge = this;
		mContext = this;		
		
		remoteName = (TextView) findViewById(R.id.bridge_name);
		title = (TextView) findViewById(R.id.bridge_title);
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Listening starts before the extras are read, so a phone call arriving during setup still
		// ends the request.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		Bundle bundle = getIntent().getExtras();
		// Without extras the activity finishes without timers or a notification, and
		// notificationManager stays null.
		if (bundle != null) {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
		            notificationManager.createNotificationChannel(channel);
		        }
			}
			mCid = bundle.getString("cid");	
			mDial_Number = bundle.getString("dial_number");
			mExpired_time = bundle.getLong("expired_time");
			mExpired_time = 60000L;
			// Falls back to the raw cid when no contact matches, so the name label and
			// notification text are never left without a value.
			if ((mDisplay_name = ContactHelper.getContactsNameByPhoneNumber(mContext, mCid)) == null) {
				mDisplay_name = mCid;
			}
			remoteName.setText(mDisplay_name);
			showNotificationForCall();
			setTitleForCall(CALL_INCOMING);
			// With the fixed values, ringing starts at 1000 ms and the request is marked missed at
			// 60000 ms unless the user answers first.
			setMediaStart(mContext, mMedia_time);
			setAutoClose(mExpired_time);
		} else {
			finish();
		}
		
		mBridgeButtons = (LinearLayout) findViewById(R.id.BridgeButtons);
		takeCallButton = (ImageButton) findViewById(R.id.takeCallButton);
		declineCallButton = (ImageButton) findViewById(R.id.declineCallButton);
		
		// Listening stops before makeCall, and releaseLockResource clears mWakeLock. Without
		// listen_none, the outgoing call going off-hook would reach the listener and call
		// missed().
		takeCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTitleForCall(CALL_CONNECTING);
				stopRing();
				listen_none();
				releaseLockResource();
				// Set before the call starts so onDestroy, which runs after makeCall's finish,
				// keeps the connecting title.
				mIncoming = true;
				pushResponse("TAKE");
				makeCall();
			}
		});

		// Order matches the take path, but the incoming notification is cancelled here and the
		// screen finishes without placing a call.
		declineCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTitleForCall(CALL_DISCONNECTED);
				cancelCallNotification();
				stopRing();
				listen_none();
				releaseLockResource();
				pushResponse("DECLINE");
				finish();
			}
		});
		// The wake lock is created after the ring runnable is posted; that runnable runs 1000 ms
		// later, so by then wakeLock is normally set.
		createLockResource();
	}
	
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When the permission is granted, the call is placed. When it is denied, a non-cancelable
        // dialog either opens this app's settings page or just closes the screen; both choices
        // finish the activity.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				makeCall();
			} else {
				MaterialAlertDialogBuilder build = new MaterialAlertDialogBuilder(this);
				build.setTitle(getResources().getString(R.string.permission_setting));
				build.setMessage(getResources().getString(R.string.permission_desc));
				build.setCancelable(false);
				build.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package",getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
						finish();
					}
				});
				build.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				build.show();
        	}
        }
    }

	/**
	 * Returns true below API 23 or when context or permissions is null; otherwise returns false at
	 * the first permission not granted.
	 */
	private static boolean hasPermissions(Context context, String... permissions) {
		if (android.os.Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * With CALL_PHONE granted it places the call directly; without it ACTION_DIAL opens the dialer
	 * with the number filled in for the user to confirm. The activity finishes either way.
	 */
	public void makeCall() {
		
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mDial_Number));
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mDial_Number));
		} else {
			call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mDial_Number));
		}
		startActivity(call);
		finish();
	}
	
	@Override
	protected void onDestroy() {	
		Log.d(THIS_FILE, "onDestroy");
		super.onDestroy();
		mBridge = null;
		release();
		// A declined or missed request has already set this title; this covers closes from other
		// paths, such as a finish from the permission dialog.
		if (!mIncoming) {
			setTitleForCall(CALL_DISCONNECTED);
		}
		// Puts back the handler saved in onCreate so the crash handler, which holds this activity,
		// no longer receives crashes.
		if (defaultUEH != null) {
			Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
			defaultUEH = null;
		}
	}

	@Override
	protected void onPause() {
		Log.d(THIS_FILE, "onPause");
		super.onPause();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(THIS_FILE, "onResume");
	}

	@Override
	protected void onRestart() {
		Log.d(THIS_FILE, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.d(THIS_FILE, "onStart");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Log.d(THIS_FILE, "onStop");
		// Only silences the ring; the manager and its service stay until stopRing runs from
		// cancelMediaStart or a button.
		if (mediaManager != null) {
			mediaManager.stopRing();
		}
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Swallows the back key so the request can only end by take, decline, timeout or a phone
		// call.
		case KeyEvent.KEYCODE_BACK: {
			return true;
		}
		default: {
			return super.onKeyDown(keyCode, event);
		}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		Window window = getWindow();
		// Lets the request show over the lock screen and wakes the display when the window
		// attaches.
		window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, 
		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	public void setTitleForCall(int callState) {
		switch (callState) {
		case CALL_INCOMING:
			title.setText(R.string.call_state_incoming);
			break;
		case CALL_CONNECTING:
			title.setText(R.string.call_state_connecting);
			break;
		case CALL_DISCONNECTED:
			title.setText(R.string.call_state_disconnected);
			break;
		default:
			title.setText(R.string.call_state_incoming);
			break;
		}
	}
	
	public String getDisplayName() {
		return mDisplay_name;
	}
	
	public String getCid() {
		return mCid;
	}
	
	public String getDial_Number() {
		return mDial_Number;
	}
	
	public Long getExpired_Time() {
		return mExpired_time;
	}	

	/**
	 * Creates the manager and channel on first use, because missed() can run without the incoming
	 * path having set them. Posts under ID 2003, which differs from the incoming ID, so the missed
	 * notice stays after the incoming one is cancelled. Tapping it opens the call-log action.
	 */
	public void showNotificationForMissedCall(Context context, String displayName) {

		if (notificationManager == null) {
			notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
	            notificationManager.createNotificationChannel(channel);
	        }
		}
		
		 //Data about notification text
		CharSequence contentTitle = context.getText(R.string.missed_call);
	    long when = System.currentTimeMillis();
	    
	    Intent notificationIntent = new Intent("com.quaririo.sip.phone.action.CALLLOG");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
	    		PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);                 

	    missedCallNotification = MarshmallowResponse.createNotification(context, contentIntent,
				CHANNEL_ID, contentTitle.toString(), displayName, R.drawable.noti_missed);
	    notificationManager.notify(2003, missedCallNotification);
	}
	
	/**
	 * Built from mCid, mDial_Number and mExpired_time, so it must run after onCreate has filled
	 * them.
	 */
	private void showNotificationForCall() {

		if (notificationManager == null) {
			notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
	            notificationManager.createNotificationChannel(channel);
	        }
		}
		
		 //Data about notification text
		CharSequence contentTitle = mContext.getText(R.string.incomming_call);
	    long when = System.currentTimeMillis();
	    
		Intent notificationIntent = new Intent(ACTION_BRIDGE_UI);
		notificationIntent.putExtra("cid", mCid);
		notificationIntent.putExtra("dial_number", mDial_Number);
		notificationIntent.putExtra("expired_time", mExpired_time);
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
	    // notification carries the current request's extras.
	    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
	    		PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);                 

	    inCallNotification = MarshmallowResponse.createNotification(mContext, contentIntent,
				CHANNEL_ID, contentTitle.toString(), mDisplay_name, R.drawable.noti_inbound);
	    notificationManager.notify(3002, inCallNotification);
	}

	/**
	 * Stops announcing, restores the saved media settings and stops the service. It then nulls the
	 * manager so a later ring runnable would build a fresh one.
	 */
	private void stopRing() {
		if (mediaManager != null) {
			mediaManager.stopAnnoucing();
			mediaManager.resetSettings();
			mediaManager.stopService();
			mediaManager = null;
		}
	}

	/**
	 * Null when the activity started without extras, because only then is the manager left
	 * uncreated.
	 */
	private void cancelCallNotification() {
		// Not created when the activity was started without extras
		if (notificationManager != null) {
			notificationManager.cancel(CALL_NOTIF_ID);
		}
	}
	
	/**
	 * Reached from the auto-close timer or the call-state listener. The buttons are hidden so
	 * nothing can be tapped between here and the finish.
	 */
	private void missed() {
		setTitleForCall(CALL_DISCONNECTED);
		cancelCallNotification();
		stopRing();
		mBridgeButtons.setVisibility(LinearLayout.GONE);
		showNotificationForMissedCall(mContext, mDisplay_name);
		finish();
	}
	
	/**
	 * Called from onDestroy and the crash handler. Each step checks for null or clears its own
	 * field first, so a second call does no harm.
	 */
	private void release() {
		Log.d(THIS_FILE, "release");
		cancelCallNotification();
		cancelAutoClose();
		cancelMediaStart();
		listen_none();
		releaseLockResource();
	}
	
	/**
	 * Clears mTelephonyManager after unregistering, so this and the take and decline paths each
	 * unregister at most once.
	 */
	private void listen_none() {
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mTelephonyManager = null;
		}
	}
	
	/**
	 * The lock is created unheld and is acquired only by the ring runnable.
	 */
	private void createLockResource() {
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, 
				"maaltalk:com.quaririo.sip.onIncomingCall");
	}
	
	/**
	 * Releases only a held lock. A lock that was never acquired keeps its reference, and mWakeLock
	 * stays false.
	 */
	private synchronized void releaseLockResource() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				mWakeLock = false;
				wakeLock = null;
			}
		}
	}
	
	/**
	 * Uses reflection to call the telephony service's hidden getITelephony and then endCall on the
	 * object it returns. Any exception on the way is logged and yields false.
	 */
	public boolean killCall(Context context) {
		boolean result = true;
		try {
			// Get the boring old TelephonyManager
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Get the getITelephony() method
			Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method method = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            method.setAccessible(true);

            Object telephonyInterface = method.invoke(telephonyManager);
            Class<?> telephonyInterfaceClass =  Class.forName(telephonyInterface.getClass().getName());
            method = telephonyInterfaceClass.getDeclaredMethod("endCall");

            method.invoke(telephonyInterface);
		} catch (Exception e) {
			result = false;
			Log.d(THIS_FILE, "PhoneStateReceiver **" + e.toString());
		}
		return result;
	}

	/**
	 * Saves one push record with the current time, source "BRIDGE", the caller cid, the stored
	 * user id, the device number and the response. The device number stays empty on API 23 and
	 * above when READ_PHONE_STATE is not granted. Only SQLException is caught, and when it occurs
	 * the database is not closed.
	 */
	private void pushResponse(String response) {
		long dateTimeValue = System.currentTimeMillis();
		DBManager db = new DBManager(mContext);
		
		try {
			db.open();
			AppPrefs prefs = new AppPrefs(mContext);
			String userID = prefs.getPreferenceStringValue("user_id");
			String myNumber = "";
			TelephonyManager tManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					myNumber = tManager.getLine1Number();
				}
			} else {
				myNumber = tManager.getLine1Number();
			}
			
			PushRecordData pushRecord = new PushRecordData(0L, 0L, dateTimeValue, "", "BRIDGE", mCid, userID, myNumber, response);		
			db.insertPushRecord(pushRecord);
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * App error handling: records the crash, schedules a restart and closes the app
	 */
	public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Activity                       activity   = null;
		private Thread.UncaughtExceptionHandler defaultUEH = null;
		
		public DefaultExceptionHandler(Activity context, Thread.UncaughtExceptionHandler defaultUEH) 
		{
			this.activity   = context;
			this.defaultUEH = defaultUEH;
		}

		/**
		 * Saves the stack trace under "last_error_data" and sets an alarm to open DialMain. It
		 * then releases the outer activity's resources, finishes it, passes the crash to the
		 * previous handler and exits with status 2. An exception in any step is only printed, and
		 * the later steps are skipped.
		 */
		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {	
			try {
				final Context myContext = activity.getBaseContext();
				
				/*
		         * Redirect to main entry
		         */
	            StringWriter stackTrace = new StringWriter();
        		throwable.printStackTrace(new PrintWriter(stackTrace));
        		String msg = stackTrace.toString();		 	
				Log.e(THIS_FILE, "uncaughtException !!\n"+msg);
				AppPrefs prefs = new AppPrefs(myContext);	 	
				prefs.setPreferenceStringValue("last_error_data", msg);
	        	
		 		PendingIntent intent = PendingIntent.getActivity(myContext, 0, 
					new Intent(activity, DialMain.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		 		AlarmManager mgr = (AlarmManager)myContext.getSystemService(Context.ALARM_SERVICE);
		 		// Fires 1000 ms after the current elapsed time and wakes the device if it is
		 		// asleep, so the restart happens after this process has exited.
		 		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000L, intent);
		 		release();
		 		mBridge = null;
		 		activity.finish();
				
				/* Alert default exception handler */
				if (defaultUEH != null)
					defaultUEH.uncaughtException(thread, throwable);

		 		/* Kill application */
				System.exit(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
