/*
 * Shows a full-screen incoming-call bridge screen over the lock screen, filled from the extras of
 * the intent that starts it. onCreate posts an ongoing-call notification, starts ringing after a
 * short delay and arms a timeout. The screen then ends through one of several paths: the take,
 * decline or close buttons, a tap on the screen, an unlock, a phone-call state change, or the
 * timeout. Taking or tapping opens the system dialer with the dial number, unlocking hands the
 * call data to BridgePopupService, and a timeout or phone call shows a missed-call notification.
 * Take and decline answers are stored as push records, and release() in onDestroy tears down
 * timers, ringing, the phone listener and the wake lock.
 */
package com.quaririo.bridge;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.quaririo.DialMain;
import com.quaririo.bridge.utils.BridgeMediaManager;
import com.quaririo.db.DBManager;
import com.quaririo.db.PushRecordData;
import com.quaririo.maaltalk.R;
import com.quaririo.service.BridgePopupService;
import com.quaririo.ui.MarshmallowResponse;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Holds the per-call data and the timer, media, telephony and wake-lock resources. All of them are
 * created in onCreate and must be freed through release(), so that none outlives the screen.
 */
public class DialBridge2 extends Activity {
	private final static String THIS_FILE 	= "DIAL070_BRIDGE";
	/**
	 * Static pointer to the live screen. It is set in onCreate and cleared in onDestroy and by the
	 * crash handler.
	 */
	public static Activity mBridge			= null; 	
	/**
	 * Action used by the ongoing-call notification's content intent to reopen this screen.
	 */
	public static final String ACTION_BRIDGE_UI = "com.quaririo.bridge.action.BRIDGE";

	/**
	 * Request code that onRequestPermissionsResult matches before acting on a permission result.
	 */
	private final static int REQUEST_CODE_PERMISSIONS = 1;
	/**
	 * Id of the incoming-call notification that cancelCallNotification removes. The missed-call
	 * notification uses id 2003, so it stays after this one is cancelled.
	 */
	private final static int CALL_NOTIF_ID 	= 3002;	
	/**
	 * The three CALL_ states only choose the title text in setTitleForCall.
	 */
	private final static int CALL_INCOMING 	= 1;	
	private final static int CALL_CONNECTING 	= 2;	
	private final static int CALL_DISCONNECTED 	= 3;	
	
	/**
	 * Channel used by both notifications; on API 26+ it is created before the first notify.
	 */
	private final static String CHANNEL_ID 	= "channel_01";
	
	public BridgeMediaManager mediaManager 	= null;
	private Handler  autoCloseHandler 		= null;
	private Runnable autoCloseRunnable		= null;
	private Handler  setMediaHandler 		= null;
	private Runnable setMediaRunnable		= null;
	private String mDial_Number 			= null;
	private Context mContext 				= null;	
	private Notification inCallNotification = null;
	private Notification missedCallNotification = null;
	private NotificationManager notificationManager = null;
	private TelephonyManager mTelephonyManager = null;	
	private String mDisplay_name			= null;
	/**
	 * Timeout in milliseconds before missed() runs. onCreate overwrites the extra with 60000, so
	 * the screen gives up after one minute.
	 */
	private Long mExpired_time	 			= 60000L;
	/**
	 * Delay before the wake lock is taken and ringing starts, so 1000 ms means one second after
	 * onCreate.
	 */
	private Long mMedia_time	 			= 1000L;
	/**
	 * Set only by the take button, so that onDestroy keeps the "connecting" title instead of
	 * switching it to disconnected.
	 */
	private boolean mIncoming	 			= false;
	private PowerManager.WakeLock wakeLock 	= null;
	/**
	 * True while the ring runnable holds the wake lock. The phone-state listener acts only while
	 * this is false.
	 */
	private boolean mWakeLock 				= false;
	private PowerManager powerManager		= null;	
	private KeyguardManager km;
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	private String mCid			= null;
	/**
	 * Arrival time in epoch milliseconds from the "TIME" extra. It is shown as a clock time and
	 * forwarded to the popup service.
	 */
	private long now			= 0;
	private int mID				= 0;
	private BroadcastReceiver mReceiver = null;
	private ImageButton takeCallButton, declineCallButton;	
	private LinearLayout mBridgeButtons; 
	private TextView remoteName;
	private TextView title;
	
    //PhoneStateListener 생성 및 반환
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
        // A ringing or off-hook state means the phone itself has a call. If the bridge has not
        // taken its wake lock yet, the pending ring is cancelled and the bridge is closed as
        // missed. Registration delivers the current state at once, so a call already in progress
        // when the screen opens closes it immediately. Once ringing has started and mWakeLock is
        // true, these states are ignored.
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
	            case TelephonyManager.CALL_STATE_RINGING : //전화 벨이울림.
	            	if(!mWakeLock) { //통화가 종료 되거나 연결 되면 PhoneStateListener종료.
	            		cancelMediaStart();
	            		missed();
	            	}	            	
	            	break;
	            case TelephonyManager.CALL_STATE_OFFHOOK: //전화가 발신되거나 연결됨.
	            	if(!mWakeLock) { //통화가 종료 되거나 연결 되면 PhoneStateListener종료.
	            		cancelMediaStart();
	            		missed();
	            	}
	            	break;	            	
            }
        }
    };

	
	/**
	 * timeout 타이머 (타임아웃 후 부재중 처리)
	 * @param time
	 */
	private void setAutoClose(final long time){
		// Cancelling first keeps at most one timeout pending. With 60000 ms, missed() runs one
		// minute after onCreate unless cancelAutoClose runs before that, as it does on a tap, an
		// unlock or release().
		cancelAutoClose();
		Log.d(THIS_FILE,"setAutoClose ("+time+")");
		autoCloseRunnable = new Runnable(){public void run(){missed();}};
		// A no-argument Handler binds to the calling thread's looper, and onCreate calls this on
		// the main thread, so missed() runs on the UI thread.
		autoCloseHandler = new Handler();
		autoCloseHandler.postDelayed(autoCloseRunnable, time);
	}
	
	/**
	 * timeout 타이머 취소
	 */
	private void cancelAutoClose(){
		// The null check lets this run more than once: a tap cancels the timer, and release()
		// cancels it again in onDestroy without effect.
		if(autoCloseHandler != null) {
			Log.d(THIS_FILE,"cancelAutoClose !!");
			if(autoCloseRunnable != null){
				autoCloseHandler.removeCallbacks(autoCloseRunnable);
				autoCloseRunnable = null;
			}
			autoCloseHandler = null;
		}
	}
	
	/**
	 * 미디어 준비 타이머
	 * @param context
	 * @param time
	 */
	private void setMediaStart(final Context context,final long time){
		// After the delay, the runnable takes the wake lock if it is not already held, then
		// creates and starts the media manager and its ring only when none exists yet.
		Log.d(THIS_FILE,"setMediaStart ("+time+")");
    	setMediaRunnable = new Runnable(){
    		public void run(){	        	
	        	// createLockResource runs at the end of onCreate, after this runnable is posted,
	        	// so with the 1000 ms delay the lock exists by the time it runs. If
	        	// releaseLockResource already cleared it, no lock is taken and mWakeLock stays
	        	// false.
	        	if(wakeLock!=null) {
	        		if(!wakeLock.isHeld()) {
	        			Log.d(THIS_FILE,"Acquire wake up lock");	                
	    				wakeLock.acquire();
	    				mWakeLock = true;
		            }
	        	}					
				if (mediaManager == null) {
					mediaManager = new BridgeMediaManager(context);	
	               	mediaManager.startService();	               	
	            	if(mediaManager!=null)
	            		mediaManager.startRing();	            	
	            }					        		
    		}
    	};
    	setMediaHandler  = new Handler();
    	setMediaHandler.postDelayed(setMediaRunnable, time);
	}
	
	/**
	 * 미디어 준비 타이머 취소
	 */
	private void cancelMediaStart(){
		// setMediaRunnable is not cleared when the runnable runs, so this still stops ringing
		// after it has started. Once the handler is nulled, later calls do nothing.
		if(setMediaHandler != null) {
			Log.d(THIS_FILE,"cancelMediaStart !!");
			if(setMediaRunnable != null){
				setMediaHandler.removeCallbacks(setMediaRunnable);
				setMediaRunnable = null;
		    	if(mediaManager != null){
		    		stopRing();
				}
			}
			setMediaHandler = null;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(THIS_FILE, "onCreate");
		DebugLog.d("onCreate() --> Bridge2");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_call_bridge2);
        
        // Keeps the previous handler so the crash handler can delegate to it and onDestroy can
        // restore it.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();  
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this,defaultUEH));	
        
        km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        
        mBridge = this;
        mContext = this;
        
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.root);
        TextView txtTime = (TextView)findViewById(R.id.txtTime);
        TextView txtDesc = (TextView)findViewById(R.id.txtDesc);
        ImageView imgClose = (ImageView)findViewById(R.id.imgClose);
        
        // The close icon behaves like the decline button: it records DECLINE, removes the
        // notification, stops ringing and the listener, and finishes.
        imgClose.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                	setTitleForCall(CALL_DISCONNECTED);
                	cancelCallNotification();            	
                	stopRing();
                	listen_none();
                	releaseLockResource();
                	pushResponse("DECLINE");
                	finish();
                }
            }
        );
        
        remoteName = (TextView)findViewById(R.id.bridge_name);
        title = (TextView)findViewById(R.id.bridge_title);
        
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(TELEPHONY_SERVICE);
        // From here until listen_none, any ringing or off-hook state closes the bridge as missed
        // while the wake lock is not held.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        Bundle extras = getIntent().getExtras();
        // Without extras there is no call to show, so the screen finishes at once.
        if (extras != null) {        
        	// Creating a channel with an existing id leaves that channel as it is, so repeating
        	// this on each launch is harmless.
        	if (notificationManager == null) {
        		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        		if(android.os.Build.VERSION.SDK_INT >= 26) {
	    	        //채널 생성
	    	        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), 
	    	        		NotificationManager.IMPORTANCE_DEFAULT);//중요도 기본
	    	        notificationManager.createNotificationChannel(notificationChannel);
        		}
        	}
            
            mCid = extras.getString("cid");
            mDial_Number = extras.getString("dial_number");
            mExpired_time = extras.getLong("expired_time");
            now = extras.getLong("TIME");
            mID = extras.getInt("ID");
            // "aa" gives the AM/PM marker and "hh" the 12-hour clock, fixed to Seoul time. For
            // example, 14:05 there shows as "PM 02:05" in an English locale.
            SimpleDateFormat sdf = new SimpleDateFormat("aa hh:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
    		txtTime.setText(sdf.format(now));            
            mExpired_time = 60000L; 
            
            // Falls back to the raw caller id when no contact matches, so the name shown is never
            // null.
            mDisplay_name = ContactHelper.getContactsNameByPhoneNumber(mContext, mCid);
            if(mDisplay_name == null) {
            	mDisplay_name = mCid;
            }
            txtDesc.setText(mDisplay_name + " 님으로부터 전화가 왔습니다.");
            layout.setOnClickListener(
                new View.OnClickListener() {
                    // Tapping anywhere stops the timeout and, on API 26+, asks the system to
                    // dismiss the lock screen. It then opens the dialer with the number, passes
                    // the call data to BridgePopupService and finishes. No push response is
                    // recorded on this path.
                    public void onClick(View v) {
                    	cancelAutoClose();                	
                		if(android.os.Build.VERSION.SDK_INT >= 26) {
                			km.requestDismissKeyguard(DialBridge2.this, null);
                		}                		
                    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mDial_Number));
        				mContext.startActivity(intent);                	
                    	Intent popupService = new Intent(mContext, BridgePopupService.class);
                    	popupService.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        				popupService.putExtra( "CID", mCid);
        				popupService.putExtra( "TIME", now);
        				popupService.putExtra( "dial_number", mDial_Number);
        				popupService.putExtra( "NAME", mDisplay_name);
        				popupService.putExtra( "ID", mID);
        				mContext.startService(popupService);
        				finish();
                    }
                }
            );
            
            remoteName.setText(mDisplay_name);
            
            // The notification goes up first, then the title is set, ringing is scheduled after
            // mMedia_time and the one-minute timeout is armed.
            showNotificationForCall();
            setTitleForCall(CALL_INCOMING);
            setMediaStart(mContext, mMedia_time);
            setAutoClose(mExpired_time);
        }else {
        	finish();
        }
        
        mBridgeButtons = (LinearLayout)findViewById(R.id.BridgeButtons);
        
        takeCallButton = (ImageButton)findViewById(R.id.takeCallButton);
        declineCallButton = (ImageButton)findViewById(R.id.declineCallButton);
        
        takeCallButton.setOnClickListener(
            new View.OnClickListener() {
                // Ringing, the phone listener and the wake lock are stopped before the dialer
                // opens. Because they are already off, a later off-hook state cannot turn this
                // into a missed call.
                public void onClick(View v) {
                	setTitleForCall(CALL_CONNECTING);
                	
                	stopRing();
                	listen_none();
                	releaseLockResource();
                	// Keeps onDestroy from replacing the connecting title.
                	mIncoming = true;
                	
                	pushResponse("TAKE");
                	
                    makeCall();
                }
            }
        );
        
        declineCallButton.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                	// Decline records DECLINE and finishes. onDestroy's release() then cancels the
                	// timeout and any ring that has not started yet.
                	setTitleForCall(CALL_DISCONNECTED);
                	cancelCallNotification();            	
                	stopRing();
                	listen_none();                	
                	releaseLockResource();
                	pushResponse("DECLINE");
                	                	
                	finish();                	
                }
            }
        );
        
        // The lock is only created here; the ring runnable acquires it later.
        createLockResource();
    }
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only the first grant result is checked. A grant places the call; a denial shows a dialog
        // that cannot be cancelled. Either dialog button finishes the screen, and "yes" first
        // opens this app's settings page.
        if(requestCode == REQUEST_CODE_PERMISSIONS) {
        	
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	
                makeCall();
                
            }else {
            	
            	 MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                 
            	 builder.setTitle(getResources().getString(R.string.permission_setting));
            	 builder.setMessage(getResources().getString(R.string.permission_desc));
                 builder.setCancelable(false);
                 
            	 builder.setPositiveButton(getResources().getString(R.string.yes),
                         new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         Intent appDetail = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
               	         appDetail.setData(Uri.fromParts("package", getPackageName(), null));
               	         startActivity(appDetail);
               	         finish();
                     }
                 });
                 
            	 builder.setNegativeButton(getResources().getString(R.string.no),
                         new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         finish();
                     }
                 });
                 
                 builder.show();
            }
        }
    }
	
	private static boolean hasPermissions(Context context, String... permissions) {
        // Returns true below API 23 or when either argument is null, and also for an empty list.
        // Otherwise it returns false at the first permission that is not granted.
        if(android.os.Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for(String permission : permissions) {
                if(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        
        return true;
    }
	
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, and the user still presses
	 * call. Finishing then runs onDestroy and release().
	 */
	public void makeCall() {
		
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mDial_Number));
		
		startActivity(intent);
		
		finish();
	}
	
	@Override
    protected void onDestroy() {
		Log.d(THIS_FILE, "onDestroy");
        super.onDestroy();
        
        mBridge = null;
        
        release();
        
        if(mIncoming == false) {
        	setTitleForCall(CALL_DISCONNECTED);
        }
        
        if(defaultUEH != null) {
        	Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
			defaultUEH = null;
        }
    }
	
	@Override
    protected void onPause() {
		Log.d(THIS_FILE, "onPause");
        // The unlock receiver is registered in onResume and removed here, so it only listens while
        // the screen is in the foreground.
        super.onPause();    
        unregisterReceiver();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        Log.d(THIS_FILE, "onResume");
        registerReceiver();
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
		// Stops the sound when the screen is no longer visible but keeps the manager. The full
		// teardown happens in stopRing().
		if(mediaManager != null) {
			mediaManager.stopRing();
        }
        super.onStop();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the screen closes only through its buttons, a tap, an unlock, the
		// listener or the timeout.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onAttachedToWindow() {
		// These flags let the window appear over the lock screen, turn the screen on and dismiss a
		// non-secure keyguard.
		this.getWindow().setFlags(
	            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
	                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
	        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
	                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	public void setTitleForCall(int state) {
		// Any unknown state falls back to the incoming title.
		switch(state) {
    	case CALL_INCOMING :
    		title.setText(R.string.call_state_incoming);
    		
    		break;
    	case CALL_CONNECTING :
    		title.setText(R.string.call_state_connecting);
    		
    		break;
    	case CALL_DISCONNECTED :
    		title.setText(R.string.call_state_disconnected);
    		
    		break;
    	default : title.setText(R.string.call_state_incoming);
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
     * The second argument becomes the notification's text, and missed() passes the display name.
     * The content intent opens the call-log action. The fixed id 2003 means a newer missed call
     * replaces the older notification.
     */
    public void showNotificationForMissedCall(final Context context, String connected_number) {

		if (notificationManager == null) {

			notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if(android.os.Build.VERSION.SDK_INT >= 26) {
	    	    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), 
	    	    	NotificationManager.IMPORTANCE_DEFAULT);//중요도 기본
	    	    notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		CharSequence text = context.getText(R.string.missed_call);
		CharSequence simpleText = text;
		long when = System.currentTimeMillis();
		Intent calllog = new Intent("com.quaririo.sip.phone.action.CALLLOG");
		calllog.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 for the same
		// intent, so the newest extras are used.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, calllog, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

		missedCallNotification = MarshmallowResponse.createNotification(context, contentIntent, CHANNEL_ID, simpleText.toString(), connected_number, R.drawable.noti_missed); 
		
		notificationManager.notify(2003, missedCallNotification);

	}
    
    /**
     * The content intent reopens this screen through ACTION_BRIDGE_UI, carrying cid, dial_number
     * and expired_time but not TIME or ID.
     */
    private void showNotificationForCall() {

		if (notificationManager == null) {

			notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if(android.os.Build.VERSION.SDK_INT >= 26) {
	    	    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), 
	    	    	NotificationManager.IMPORTANCE_DEFAULT);//중요도 기본
	    	    notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		CharSequence text = mContext.getText(R.string.incomming_call);
		CharSequence simpleText = text;
		long when = System.currentTimeMillis();
		Intent bridge2 = new Intent(ACTION_BRIDGE_UI);
		bridge2.putExtra("cid", mCid);
		bridge2.putExtra("dial_number", mDial_Number);
		bridge2.putExtra("expired_time", mExpired_time);		
		bridge2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, 
				bridge2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		
		inCallNotification = MarshmallowResponse.createNotification(mContext, contentIntent, CHANNEL_ID, simpleText.toString(), mDisplay_name, R.drawable.noti_inbound); 
		
		notificationManager.notify(CALL_NOTIF_ID, inCallNotification);

	}
    
    /**
     * Nulling the manager makes repeated calls do nothing and lets the ring runnable create a
     * fresh manager.
     */
    private void stopRing() {
    	if(mediaManager != null) {
    		mediaManager.stopAnnoucing();
	    	mediaManager.resetSettings();
	    	mediaManager.stopService();
	    	mediaManager = null;
        }
    }
    
    /**
     * Removes only the incoming-call notification, so a missed-call notification stays.
     */
    private void cancelCallNotification() {
    	if(notificationManager != null) {
    		notificationManager.cancel(CALL_NOTIF_ID);
    	}
	}
    
    /**
     * Buttons are hidden before the missed-call notification is shown and the screen finishes.
     * onDestroy then frees the remaining resources.
     */
    private void missed() {
    	setTitleForCall(CALL_DISCONNECTED);
    	cancelCallNotification();
    	stopRing();
    	mBridgeButtons.setVisibility(View.GONE);
    	showNotificationForMissedCall(mContext,mDisplay_name);
    	finish();
	}
    
    /**
     * Order matters: the timeout and pending ring are cancelled before the listener and wake lock
     * are released, so no timer or callback fires against a finished screen.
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
     * The manager is nulled after unregistering, so a second call, such as from release() after a
     * button, does nothing.
     */
    private void listen_none() {
    	if(mTelephonyManager!=null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mTelephonyManager = null;
		}
    }
	
    private void createLockResource() { 
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
         
        // Requests a bright screen, wakes the device when the lock is acquired, and keeps the
        // screen on briefly after release.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "maaltalk:com.quaririo.sip.onIncomingCall"); 
    }
    
    /**
     * Releases only a held lock. If it was never acquired, for example after a decline within the
     * first second, wakeLock stays set and mWakeLock stays false.
     */
    private synchronized void releaseLockResource() {
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			mWakeLock = false;
			wakeLock = null;
		}
	}
    
    /**
     * Uses reflection to reach TelephonyManager's getITelephony and then call endCall on the
     * object it returns. Any exception along the way is logged and returns false.
     */
    public boolean killCall(Context context) {
    	try {
	        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

	        Class<?> c = Class.forName(tm.getClass().getName());
	        Method m = c.getDeclaredMethod("getITelephony");
	        m.setAccessible(true);
	        Object telephonyService = m.invoke(tm); // Get the internal ITelephony object

	        c = Class.forName(telephonyService.getClass().getName()); // Get its class

	        m = c.getDeclaredMethod("endCall"); // Get the "endCall()" method

	        m.invoke(telephonyService); // invoke endCall()
	        
	        return true;
	    } catch (Exception e) {
	        Log.d(THIS_FILE, "PhoneStateReceiver **" + e.toString());
	        return false;
	    }
    }

	/**
	 * Stores one push record stamped with the current time, tagged "BRIDGE", with the caller id,
	 * the saved user id, the device's own number and the response text. Only SQLException is
	 * caught.
	 */
	private void pushResponse(String response) {
    	long when = System.currentTimeMillis();
    	
    	DBManager mgr = new DBManager(mContext);
	
		try {
			
			mgr.open();
			
			AppPrefs appPrefs = new AppPrefs(mContext);
			String user_id = appPrefs.getPreferenceStringValue("user_id");
		    
	    	TelephonyManager _telephonyManager = (TelephonyManager)mContext.getSystemService(TELEPHONY_SERVICE); 
	    	
	    	String line1Number = "";
	    	
	    	// The device number is read without a check below API 23, with READ_PHONE_STATE on API
	    	// 23 to 28, and with READ_PHONE_NUMBERS from API 29. Without the permission it stays
	    	// an empty string.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
	                if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
	                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
	                	line1Number = _telephonyManager.getLine1Number();
	                }
	            } else {
	                if (checkSelfPermission(android.Manifest.permission.READ_PHONE_NUMBERS)
	                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
	                	line1Number = _telephonyManager.getLine1Number();
	                }
	            }
	          } else {
	        	  line1Number = _telephonyManager.getLine1Number();
	          }
	    	
	    	PushRecordData pushRecordData = new PushRecordData(0, 0, when, "" , "BRIDGE", mCid, user_id, line1Number, response);
	    	mgr.insertPushRecord(pushRecordData);
			
	    	mgr.close();	    	
		
		}catch(SQLException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * The receiver is created once and reused, so each onResume registers the same object that
     * onPause removes.
     */
    private void registerReceiver() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        if(mReceiver == null) {
        	mReceiver = new BroadcastReceiver() {
               
                @Override
                public void onReceive(Context context, Intent intent) {
                    
                    String strAction = intent.getAction();
                    Log.d(THIS_FILE, "onReceive:" + strAction);
                    // After an unlock of a secure keyguard, the screen hands the call to
                    // BridgePopupService the same way a tap does, minus the dialer, and finishes.
                    // An unlock of a non-secure keyguard is ignored.
                    if (strAction.equals(Intent.ACTION_USER_PRESENT)) {
                    	KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    	// isKeyguardSecure exists from API 16, hence the guard.
                    	if( Build.VERSION.SDK_INT >= 16 ) {
                    		if( myKM.isKeyguardSecure() ) {
                    			cancelAutoClose();
                    			Intent popupService = new Intent(mContext, BridgePopupService.class);                            	
                            	popupService.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                				popupService.putExtra( "CID", mCid);
                				popupService.putExtra( "TIME", now);
                				popupService.putExtra( "dial_number", mDial_Number);
                				popupService.putExtra( "NAME", mDisplay_name);
                				popupService.putExtra( "ID", mID);
                	            mContext.startService(popupService);
                	            finish();
                    		}
                    	}
                    }
                }
            };   
        }        
        registerReceiver(mReceiver, screenStateFilter);
    }
    
    private void unregisterReceiver() {
        // mReceiver is not nulled, so the next onResume re-registers the same receiver.
        if(mReceiver != null) {        	
            unregisterReceiver(mReceiver);
        }
    }

	//오류 정보 저장 및 앱 재시작을 위한 Default ExceptionHandler 추가
    public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    	/**
    	 * activity is the screen to finish; defaultUEH is the handler that was active before this
    	 * one was installed.
    	 */
    	private Activity activity = null;
    	private Thread.UncaughtExceptionHandler defaultUEH = null;
    	    
    	public DefaultExceptionHandler(Activity a, Thread.UncaughtExceptionHandler p) {
    	    activity = a;
    	    defaultUEH = p;
    	}
    	
    	@Override
    	public void uncaughtException(Thread t, Throwable e) {
    	    // Saves the stack trace under "last_error_data" and schedules DialMain to launch one
    	    // second later. It then frees this bridge and finishes the activity, passes the error
    	    // to the previous handler, and exits with status 2. Any exception raised inside this
    	    // sequence is printed and swallowed.
    	    try {
    	    	Context context = activity.getBaseContext();
    	    	
    	    	StringWriter errors = new StringWriter();
    	        e.printStackTrace(new PrintWriter(errors));
    	        
    	        final String temp = errors.toString();
    	        
    	        Log.e(THIS_FILE, "uncaughtException !!\n" + temp);
    	        
    	        AppPrefs prefs = new AppPrefs(context);
    			prefs.setPreferenceStringValue("last_error_data", temp);

    			//뻑난 경우 재시작
    	        Intent intent = new Intent(activity,DialMain.class);  
    	        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);  
    	        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
    	        // ELAPSED_REALTIME_WAKEUP with elapsedRealtime plus 1000 fires one second after
    	        // the crash, even if the device is asleep.
    	        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, mPendingIntent); 
    	        
    	        //브릿지 초기화
    	        release();
    	        // release() here is the enclosing screen's method, so its timers, ringing,
    	        // listener and wake lock are freed before the process ends.
    	        mBridge = null;
    	        
    	        //액티비티 종료
    	        activity.finish();
    	        
    			// If the previous handler returns, System.exit(2) ends the process, and the
    			// scheduled alarm relaunches the app.
    			if (defaultUEH != null)
    				defaultUEH.uncaughtException(t, e);
    	        
    	        System.exit(2);
    			
    		} catch (Exception e1) {
    			e1.printStackTrace();
    		}
    	}    	    	
    }
}
