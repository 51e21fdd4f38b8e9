/*
 * Shows a full-screen incoming "bridge" call screen for a caller id delivered in the launch
 * extras, and either places a native phone call to a dial number or records a decline or a missed
 * call. onCreate fills the labels, arms two main-thread timers (ringing starts after 1000 ms, the
 * missed-call close after 60000 ms) and creates a wake lock that the ringing timer later acquires.
 * The take, decline, timeout and phone-state paths each stop the ringing, unregister the
 * phone-state listener and release the wake lock before the activity finishes; onDestroy repeats
 * this cleanup through release(). A per-activity uncaught-exception handler saves the stack trace,
 * schedules the main screen to reopen and then exits the process.
 */
package com.quaririo.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.quaririo.App;
import com.quaririo.DialMain;
import com.quaririo.bridge.utils.BridgeMediaManager;
import com.quaririo.db.DBManager;
import com.quaririo.db.PushRecordData;
import com.quaririo.maaltalk.R;
import com.quaririo.service.Fcm;
import com.quaririo.sip.service.SipService;
import com.quaririo.ui.MarshmallowResponse;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

public class DialBridgeNew extends Activity {
	
	/**
	 * Log tag used by killCall and by the crash handler; the lifecycle methods pass the same
	 * literal directly.
	 */
	private static final String THIS_FILE = "DIAL070_BRIDGE";
	
	/**
	 * Action of the intent held in the incoming-call notification, so tapping it relaunches this
	 * screen with the same extras.
	 */
	public final static String ACTION_BRIDGE_UI = "com.quaririo.bridge.action.BRIDGE";
		
	/**
	 * Id passed to NotificationManager.cancel by every cleanup path; the missed-call notification
	 * uses 2003 instead, so it survives the cancel.
	 */
	private static final int CALL_NOTIF_ID = 3002;

	private static final int REQUEST = 112;
	
	/**
	 * Request code checked in onRequestPermissionsResult; other codes are ignored there.
	 */
	private static final int REQUEST_CODE_PERMISSIONS = 1;
	
	/**
	 * Created lazily by the delayed media runnable; null means nothing is ringing, and stopRing
	 * sets it back to null so a later runnable could create a fresh one.
	 */
	public BridgeMediaManager mediaManager = null;
	
    private TextView remoteName;
    private TextView title;
    private TextView remotePhoneNumber;
    private ImageButton takeCallButton;
    private ImageButton declineCallButton;
    
    /**
     * Each handler/runnable pair is null when nothing is pending; the cancel methods rely on that
     * to be called any number of times.
     */
    private Handler autoCloseHandler = null;
    private Runnable autoCloseRunnable = null;
    private Handler setMediaHandler = null;
    private Runnable setMediaRunnable = null;
    
    private String mCid;
    private String mDial_Number = null;
    
    private Context mContext = null;
    
    private NotificationManager notificationManager = null;
    private TelephonyManager mTelephonyManager = null;
    private String mDisplay_name = null;
    /**
     * Defaults are 60000 ms for the missed-call timeout and 1000 ms for the delay before ringing
     * starts.
     */
    private Long mExpired_time = (long) 60000, mMedia_time =(long) 1000;
    
    private LinearLayout mBridgeButtons; 
    
    private Thread.UncaughtExceptionHandler defaultUEH;
    
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy and in the crash
     * handler.
     */
    public static Activity mBridge = null;

	/**
	 * Set only when the call is taken, so onDestroy leaves the "connecting" title in place instead
	 * of switching to "disconnected".
	 */
	private boolean mIncoming = false;
	
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * True only between the media runnable acquiring the wake lock and releaseLockResource; the
	 * phone-state listener uses it to decide whether a native call counts as a missed bridge.
	 */
	private boolean mWakeLock = false;
	private PowerManager powerManager = null;
	
	private static final String CHANNEL_ID = "maaltalk_channel_01";

	private static final int BRIDGE_NOTIF_ID = 3001;
	/**
	 * State codes understood by setTitleForCall.
	 */
	private static final int CALL_INCOMING = 1;				// incoming call
	private static final int CALL_CONNECTING = 2;			// call take, connecting
	private static final int CALL_DISCONNECTED = 3;			// call disconnected
	
	/**
	 * Replaces any pending timeout with a new one that calls missed() after delay ms on the main
	 * thread; with the 60000 ms value from onCreate, an unanswered screen closes after one minute.
	 */
	private void setAutoClose( long delay )
    {
    	// Cancelling first keeps at most one timeout queued, so calling this twice never fires
    	// missed() twice.
    	cancelAutoClose();
    	DebugLog.d( "setAutoClose (" + delay + ")");
    	autoCloseRunnable = new Runnable() {
	        public void run() {
	        	missed();
	        }
    	};
    	autoCloseHandler = new Handler();
    	
    	autoCloseHandler.postDelayed( autoCloseRunnable, delay );
    }
    
    /**
     * Safe to call repeatedly: after the first call both fields are null and the method does
     * nothing.
     */
    private void cancelAutoClose()
    {
    	if( autoCloseHandler != null )
    	{
    		DebugLog.d("cancelAutoClose !!");    		
    		if( autoCloseRunnable != null )
    		{
    			autoCloseHandler.removeCallbacks( autoCloseRunnable );
    			autoCloseRunnable = null;
    		}
    		autoCloseHandler = null;
    	}
    }
    
    /**
     * Posts a one-shot runnable that wakes the screen and starts ringing after delay ms; onCreate
     * passes 1000, so ringing begins one second after the screen opens.
     */
    private void setMediaStart( final Context context, long delay )
    {
    	DebugLog.d("caller --> " + context.getClass().getSimpleName() );
    	DebugLog.d( "setMediaStart (" + delay + ")");
    	setMediaRunnable = new Runnable() {
	        public void run() {
	        	DebugLog.d("setMediaRunnable run()");
	        	
	        	// The lock comes from createLockResource at the end of onCreate; the runnable runs
	        	// on the main looper after onCreate returns, so the lock exists by then unless a
	        	// cleanup already released it.
	        	if (wakeLock != null && ! wakeLock.isHeld()) {
					DebugLog.d("Acquire wake up lock");
					wakeLock.acquire();
					mWakeLock = true;
				}
	        	
	    		// Guards against starting a second ringer if one is already running.
	    		if( mediaManager == null )
	    		{
	    			mediaManager = new BridgeMediaManager(context);
	    			
	    	    	mediaManager.startService();
	    	    	
	    		    if( mediaManager != null )
	    		    {
	    				DebugLog.d("canBlueToothSco --> " + mediaManager.getMediaState().canBluetoothSco );
	    				
	    				mediaManager.startRing();
	    		    }
	    		}
        	}
    	};
    	setMediaHandler = new Handler();
    	setMediaHandler.postDelayed( setMediaRunnable, delay );
    	
    }
    
    /**
     * The runnable field is not cleared when the runnable runs, so this also stops ringing that
     * has already started, not just a pending start.
     */
    private void cancelMediaStart()
    {
    	if( setMediaHandler != null )
    	{
    		DebugLog.d("cancelMediaStart !!");
    		if( setMediaRunnable != null )
    		{
    			setMediaHandler.removeCallbacks( setMediaRunnable );
    			setMediaRunnable = null;
    			
    			if( mediaManager != null )
    				stopRing( );
    		}
    		setMediaHandler = null;
    	}
    }
    
    /**
     * Sets up the views, reads the caller from the extras, shows the incoming state, arms the
     * ringing and timeout timers, wires the two buttons and finally creates the wake lock.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        DebugLog.d("onCreate()");
        super.onCreate( savedInstanceState );

        setContentView( R.layout.in_call_bridge_new );
        
        // finish() only asks for the activity to close; the rest of onCreate still runs.
        if( Fcm.BRIDGE_FINAL_STATUS == 0 )
        {
        	DebugLog.d("Fcm.BRIDGE_FINAL_STATUS --> 0");
        	finish();
        }
        
        // The previous handler is kept so onDestroy can put it back and the crash handler can
        // chain to it.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler( new DefaultExceptionHandler( this, defaultUEH ) );
		
		mBridge = this;
		mContext = this;
		
		// stop ring on load incoming activity
		Fcm.stopRing();
		// Clears Fcm's own ring timer together with its ring, so this screen's ringer is the only
		// one left.
		Fcm.cancelAutoRingStop();
		
        remoteName = (TextView) findViewById(R.id.bridge_name); 
        title = (TextView) findViewById(R.id.bridge_title);
        remotePhoneNumber = (TextView) findViewById(R.id.bridge_phoneNumber);
        
        remoteName.setSelected( true );
        
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Every exit path unregisters this through listen_none.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE );
        
        Bundle extras = getIntent().getExtras();
        if( extras != null )
        {
            DebugLog.d("extras is not null");
            
            // On API 26 and later a notification channel must exist before notifications can be
            // posted on it.
            if( notificationManager == null )
        	{
        		notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        		
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        		{
        			int importance = NotificationManager.IMPORTANCE_DEFAULT;
        			NotificationChannel notificationChannel = new NotificationChannel( CHANNEL_ID, getString(R.string.app_name), importance);
        			notificationManager.createNotificationChannel(notificationChannel);
        		}
        	}
            
            mCid = extras.getString( "cid" );
            mDial_Number = extras.getString("dial_number");
            // The extra is read and then replaced with 1000*60 = 60000 ms on the next line, so the
            // timeout is always one minute.
            mExpired_time = extras.getLong("expired_time");
            
            // force 60 sec
            mExpired_time = Long.valueOf(1000*60);
            
            // This first lookup is replaced below whenever the contact query returns a row.
            mDisplay_name = ContactHelper.getContactsNameByPhoneNumber(this, mCid);
            
            DebugLog.d("in Bridge cid --> " + mCid );
            DebugLog.d("in Bridge dialNumber --> " + mDial_Number );
            DebugLog.d("in Bridge expiredTime --> " + mExpired_time );
            
            // Takes DISPLAY_NAME from the first matching contact row; the cursor is closed whether
            // or not a row was found.
            Cursor cursor = ContactHelper.getContactsByPhoneNumber(this, mCid);
    		if( cursor != null )
    		{
    			if( cursor.getCount() > 0 )
    			{
    				if( cursor.moveToFirst() )
    				{
    					mDisplay_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    				}
    			}
    			cursor.close();
    		}
    		
    		// With no contact name the caller id itself becomes the name and the number row is
    		// hidden, so the same digits are not shown twice.
    		if( mDisplay_name == null )
    		{
    			mDisplay_name = mCid;
    			remotePhoneNumber.setVisibility( View.GONE );
    		}
    		else
    		{
    			remotePhoneNumber.setVisibility(View.VISIBLE);
    			remotePhoneNumber.setText(mCid);
    		}
    		
            remoteName.setText(mDisplay_name);
            
            // ui notification
            showNotificationForCall();
            setTitleForCall( CALL_INCOMING );
            // Ringing starts 1000 ms later, which gives the screen time to appear and lets the
            // wake lock be created first.
            setMediaStart( this, mMedia_time );
    		
    		// If neither button is pressed within 60000 ms, missed() runs.
    		setAutoClose( this.mExpired_time );
        }
        else
        {
            // Without extras there is no caller or dial number, so the screen closes; the button
            // wiring and lock creation below still run.
            DebugLog.d("extras is null");
            finish();
            
        }
        
        mBridgeButtons = (LinearLayout)findViewById(R.id.BridgeButtons);
        
        takeCallButton = (ImageButton) findViewById(R.id.takeCallButton);
        declineCallButton = (ImageButton)findViewById(R.id.declineCallButton);
        
        // Taking the call stops every ringer, unregisters the listener, logs TAKE and then dials;
        // makeCall finishes the activity, so it has to come last.
        takeCallButton.setOnClickListener( new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				DebugLog.d("takeCallButton clicked");
				
				// Stops any ringing held by the SIP service as well as this screen's own ringer.
				if( SipService.pjService != null && SipService.pjService.mediaManager != null)
					SipService.pjService.mediaManager.stopRing();
				
				// stop ring (notifications)
				Intent intentStopRing = new Intent( "in_call_bridge_notification_take" );
				sendBroadcast( intentStopRing );
				
				// Global flag that other code can read to learn that the bridge call was taken.
				App.isCallTakeClicked = true;
				
				setTitleForCall( CALL_CONNECTING );
				
				stopRing();
				
				// Must come before makeCall: the native call it starts moves the phone off-hook,
				// and once the wake lock is released below, the listener would otherwise treat
				// that as a missed bridge.
				listen_none();
				
				releaseLockResource();
				
				mIncoming = true;
				
				// Writes the record before makeCall, because makeCall finishes the activity.
				pushResponse( "TAKE" );
				
				makeCall();
			}
        });
        
        // Declining stops ringing, removes the call notification, logs DECLINE and closes without
        // dialing.
        declineCallButton.setOnClickListener( new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				setTitleForCall( CALL_DISCONNECTED );
				if( SipService.pjService != null && SipService.pjService.mediaManager != null)
				{
					SipService.pjService.mediaManager.stopRing();
					
					// reset previous hangup (-1: invalid call id)
					DebugLog.d("DialBridge declineCall prev hangup...");					
					SipService.pjService.callHangup( -1, 0);
				}
				
				// stop ring (notifications)
				Intent intentStopRing = new Intent( "in_call_bridge_notification_decline" );
				sendBroadcast( intentStopRing );
				
				// Removes notification id 3002 before the screen goes away.
				cancelCallNotification();
				
				stopRing();
				
				listen_none();
				
				releaseLockResource();
				
				pushResponse( "DECLINE" );
				
				finish();
			}
		});
        
        // Created last; the ringing runnable is delayed by 1000 ms, so it always runs after this.
        createLockResource();
    }
    
    /**
     * A granted first permission leads to dialing; otherwise a dialog that cannot be dismissed
     * offers the app settings screen, and either answer closes this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    	
    	if( requestCode == REQUEST_CODE_PERMISSIONS ) 
    	{
            if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
            	makeCall();
            }
            else
            {
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder( this );
                alert.setTitle(getResources().getString(R.string.permission_setting));
                alert.setMessage(getResources().getString(R.string.permission_desc));
                alert.setCancelable(false);
                alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                	public void onClick(DialogInterface dialog, int which)
                	{
                		Intent permIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                		// A "package:" URI with this app's name opens the details page for this
                		// app only.
                		permIntent.setData( Uri.fromParts( "package", getPackageName(), null) );
                		startActivity(permIntent);
                		finish();
                	}
                });

                alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
                {
                	public void onClick(DialogInterface dialog, int which)
                	{
                		finish();
                	}
                });
                alert.show();
                
            }
        }    	
    }    
    
    /**
     * Returns true below API 23, or when context or permissions is null, because no runtime check
     * applies; otherwise it returns false at the first permission that is not granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Builds a tel: URI from the dial number, for example "tel:0701234567", and finishes the
     * screen right after starting the call.
     */
    public void makeCall()
    {
		Intent intent = null;
		
		DebugLog.d("navigate --> Intent.ACTION_CALL");
		
		intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mDial_Number ) );
		
		// fall back to the dialer without the call permission
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE ) != PackageManager.PERMISSION_GRANTED)
		{
			// ACTION_DIAL only opens the dialer with the number filled in, so it needs no
			// CALL_PHONE permission; the user has to press call there.
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mDial_Number ) );
		}

		startActivity(intent);
		
		finish();
		
    }

    // Do the clean operations here
    @Override
    protected void onDestroy() {
      Log.d("DIAL070_BRIDGE", "onDestroy");
      super.onDestroy();
      
      mBridge = null;
      release();
      
      // Only an untaken bridge ends showing "disconnected".
      if( mIncoming == false)
      	setTitleForCall( CALL_DISCONNECTED );
      
      // Puts back the handler saved in onCreate, so a crash after this screen closes no longer
      // runs this activity's crash handler.
      if( defaultUEH != null )
      {
    	  Thread.setDefaultUncaughtExceptionHandler( defaultUEH );
    	  defaultUEH = null;
      }
      
    }   

    @Override    
    protected void onPause() {

      Log.d("DIAL070_BRIDGE", "onPause");
      super.onPause();
    }

    @Override
    protected void onResume() {
      super.onResume();
      Log.d("DIAL070_BRIDGE", "onResume");
    }

    @Override    
    protected void onRestart() {

      Log.d("DIAL070_BRIDGE", "onRestart");
      super.onRestart();
    }

    @Override    
    protected void onStart() {
      Log.d("DIAL070_BRIDGE", "onStart");

      super.onStart();
    }

    /**
     * Stops this screen's ringer when it leaves the foreground; on API 29 and later Fcm's ring and
     * its timer are stopped too.
     */
    @Override    
    protected void onStop() {

      Log.d("DIAL070_BRIDGE", "onStop");
      
      if( mediaManager != null )
      {
    	  mediaManager.stopRing();
      }
      if( android.os.Build.VERSION.SDK_INT >= 29 )
      {
    	  Fcm.cancelAutoRingStop();
    	  Fcm.stopRing();
      }
      
      super.onStop();
    }
    
    /**
     * Consumes the back key so the screen can only be left through take, decline or the timeout;
     * all other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		switch( keyCode )
		{
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The same flags are given as both value and mask, so only these three bits change and all
     * other window flags stay as they are.
     */
    @Override
    public void onAttachedToWindow() {
    	// show over the lock screen and turn the screen on
    	getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
    }
    
    /**
     * Any value other than the three known states shows the incoming title, the same as
     * CALL_INCOMING.
     */
    public void setTitleForCall( int state )
    {
    	switch (state)
		{
			case CALL_INCOMING:
				title.setText( R.string.call_state_incoming );
				break;
			case CALL_CONNECTING:
				title.setText( R.string.call_state_connecting );
				break;
			case CALL_DISCONNECTED:
				title.setText( R.string.call_state_disconnected );
				break;
			default:
				title.setText( R.string.call_state_incoming );
				break;
		}
    }
    
    public String getDisplayName()
    {
    	return mDisplay_name;
    }
    
    public String getCid()
    {
    	return mCid;
    }
    
    public String getDial_Number()
    {
    	return mDial_Number;
    }
    
    public Long getExpired_Time()
    {
    	return mExpired_time;
    }
    
    /**
     * Posts a missed-call notification with id 2003 whose tap opens the call-log action; it
     * creates the manager and channel itself if onCreate did not.
     */
    public void showNotificationForMissedCall( Context context, String name )
    {
    	if( notificationManager == null )
    	{
    		notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    		
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
    		{
    			int importance = NotificationManager.IMPORTANCE_DEFAULT;
    			NotificationChannel notificationChannel = new NotificationChannel( CHANNEL_ID, getString(R.string.app_name), importance);
    			notificationManager.createNotificationChannel(notificationChannel);
    		}
    	}
    	
    	// The title is a fixed prefix followed by the localized missed-call text; the contact name
    	// becomes the body.
    	CharSequence notificationTitle = "말톡 브릿지 " + context.getText(R.string.missed_call);
    	
        long when = System.currentTimeMillis();
        
        Intent intent = new Intent("com.quaririo.sip.phone.action.CALLLOG");
        Bundle bundle = new Bundle();
        bundle.putString( "action", "com.quaririo.sip.phone.action.CALLLOG" );
        intent.putExtras( bundle );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 and the same
        // intent, so the newest notification always carries current extras.
        int flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flag);
      
		missedCallNotification = MarshmallowResponse.createNotification(context,
				contentIntent,
				CHANNEL_ID,
				notificationTitle.toString(),
				name,
				R.drawable.noti_missed);
    	
		notificationManager.notify( 2003, missedCallNotification );
    	
    }    
    
    private Notification inCallNotification = null;
	private Notification missedCallNotification = null;
    /**
     * Builds the incoming-call notification, whose tap relaunches this screen through
     * ACTION_BRIDGE_UI with the same cid, dial number and expiry, and stores it in
     * inCallNotification.
     */
    @SuppressLint("NewApi")
	private void showNotificationForCall( ) 
	{
    	if( notificationManager == null )
    	{
    		notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    		
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
    		{
    			int importance = NotificationManager.IMPORTANCE_DEFAULT;
    			NotificationChannel notificationChannel = new NotificationChannel( CHANNEL_ID, getString(R.string.app_name), importance);
    			notificationManager.createNotificationChannel(notificationChannel);
    		}
    	}
    	
        CharSequence contentTitle = mContext.getText( R.string.incomming_call );
        long when = System.currentTimeMillis();

        Intent intent = new Intent( ACTION_BRIDGE_UI );
        intent.putExtra( "cid", mCid );
        intent.putExtra( "dial_number", mDial_Number );
        intent.putExtra( "expired_time", mExpired_time );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        
        int flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, flag);
        
        inCallNotification = MarshmallowResponse.createNotification(mContext,
        		contentIntent,
				CHANNEL_ID,
				contentTitle.toString(),
				mDisplay_name,
				R.drawable.noti_inbound);
        
    }
   
    /**
     * Shuts the ringer down in the order stop announcing, reset audio settings, stop service;
     * setting the field to null makes later calls do nothing.
     */
    private void stopRing( )
    {
        if( mediaManager != null)
        {
            mediaManager.stopAnnoucing();
            mediaManager.resetSettings();
            mediaManager.stopService();
            mediaManager = null;
        }
    }
    
    /**
     * Does nothing when no manager was ever created, for example when the screen closed before the
     * extras were read.
     */
    private void cancelCallNotification()
    {
    	if( notificationManager != null )
    		notificationManager.cancel( CALL_NOTIF_ID );
    }
    
    /**
     * Reached from the 60000 ms timeout or from the phone-state listener; it hides the buttons so
     * nothing can be tapped while the screen closes.
     */
    private void missed()
    {
    	setTitleForCall( CALL_DISCONNECTED );
    	cancelCallNotification();
    	stopRing();
    	mBridgeButtons.setVisibility( View.GONE );
    	showNotificationForMissedCall( mContext, mDisplay_name );
    	finish();
    }
    
    /**
     * Cleanup shared by onDestroy and the crash handler.
     */
    private void release()
    {
    	Log.d("DIAL070_BRIDGE", "release");
    	
    	cancelCallNotification();
    	cancelAutoClose();
    	cancelMediaStart();
    	listen_none();
    	
    	releaseLockResource();
    }
    
    /**
     * Clearing the manager field makes this run only once; later calls see null and skip.
     */
    private void listen_none()
    {
    	if (mTelephonyManager != null)
		{
			mTelephonyManager.listen( mPhoneStateListener, PhoneStateListener.LISTEN_NONE );
			mTelephonyManager = null;
		}
    }
    
    /**
     * A native call that rings or goes off-hook while this screen is shown closes the bridge as
     * missed.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() 
    {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			boolean callActive = false;
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:					// 0
				callActive = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING:				// 1
			case TelephonyManager.CALL_STATE_OFFHOOK:				// 2
				// callActive is always false at this point, so only mWakeLock decides: a native
				// call in the first second, before the ringing runnable has taken the wake lock,
				// ends the bridge as missed, while one arriving after that is ignored here.
				if ( callActive == false && mWakeLock == false )
				{
					cancelMediaStart();
					missed( );
				}
				break;
			}
		}
    };
    
    /**
     * Ends the current native call by reaching the hidden telephony interface through reflection;
     * any failure along the way is logged and turns into false.
     */
    public boolean killCall(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class telephonyInterfaceClass =
                    Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);


        } catch (Exception ex) { // Many things can go wrong with reflection calls
            Log.d( THIS_FILE, "PhoneStateReceiver **" + ex.toString() );
            return false;
        }
        return true;
    }
    
    /**
     * Stores one push record for the user's answer (TAKE or DECLINE) with the receive time, the
     * saved user id and, when permitted, this phone's own number.
     */
    private void pushResponse( String action )
    {
    	DebugLog.d("pushResponse action --> " + action);
    	
    	long recvMilis = System.currentTimeMillis();
        // Stays empty when the number permission is missing or the device does not report a
        // number.
        String phoneNumber = "";
        String userId = "";

        DBManager dbmanager = new DBManager(mContext);
        try
        {
        	dbmanager.open();
        	AppPrefs appPrefs = new AppPrefs( this.mContext );
            userId = appPrefs.getPreferenceStringValue( "user_id" );
			TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// API 23 to 28 need READ_PHONE_STATE for the line number and API 29 and later need
			// READ_PHONE_NUMBERS; below 23 the number is read without a runtime check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ) {
					if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
						phoneNumber = manager.getLine1Number();
			  } else {
					if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED)
						phoneNumber = manager.getLine1Number();
				}
			} else {
				phoneNumber =  manager.getLine1Number();
			}

        	// The record carries the receive time, the "BRIDGE" tag, the caller id, the user id,
        	// the phone number and the action.
        	PushRecordData prd = new PushRecordData( 0, 0, recvMilis, "", "BRIDGE", mCid, userId, phoneNumber, action );
    		dbmanager.insertPushRecord( prd );
        	dbmanager.close();
        	dbmanager = null;
        	
        }
        catch(SQLException e)
        {
          e.printStackTrace();
        }
    }
    
    /**
     * Creates but does not acquire the lock; the flags turn the screen on bright when acquired and
     * keep it on briefly after release.
     */
    private void createLockResource() {
		DebugLog.d("createLockResource() called.");
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				"maaltalk:com.quaririo.sip.onIncomingCall");
    }

    /**
     * Release all of power lock resources.
     */
    private synchronized void releaseLockResource() {
		DebugLog.d("releaseLockResource() called.");

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			mWakeLock = false;
			wakeLock = null;
		}
    }    
    
	/**
	 * An inner class so that release() and mBridge below refer to the enclosing activity.
	 */
	public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
	{
	    private Activity activity = null;
	    private Thread.UncaughtExceptionHandler defaultUEH = null;

	    public DefaultExceptionHandler(Activity activity, Thread.UncaughtExceptionHandler defaultUEH) {
	        this.activity = activity;
	        this.defaultUEH = defaultUEH;
	    }

	    @Override
	    public void uncaughtException(Thread t, Throwable e) {
	    	try
	    	{
		    	Context appContext = activity.getBaseContext();
		    	
		    	// Renders the full stack trace to a string so it can be logged and saved in
		    	// preferences as "last_error_data".
		    	final Writer result = new StringWriter();
		    	final PrintWriter printWriter = new PrintWriter(result);
		    	e.printStackTrace(printWriter);
		    	String stacktrace = result.toString();
		        Log.e( THIS_FILE, "uncaughtException !!\n" + stacktrace );
		            
		        AppPrefs prefs = new AppPrefs( appContext );
		        prefs.setPreferenceStringValue( "last_error_data", stacktrace );
		        
	            // Schedules the main screen to open 1000 ms after the crash; the elapsed-realtime
	            // wakeup alarm fires even when the device is asleep.
	            PendingIntent myActivity = PendingIntent.getActivity(appContext, 0, new Intent(activity, DialMain.class),
	            		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	            AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
	            alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, myActivity );
	            
	            // Stops ringing, unregisters the listener and releases the wake lock before the
	            // process dies.
	            release();
	            mBridge = null;
		          
	            activity.finish();
	            
	            // Hands the crash to the previous handler and then exits with status 2.
	            if( defaultUEH != null )
	        		defaultUEH.uncaughtException(t, e);
	            System.exit(2);
	    	}
	    	catch( Exception err )
	    	{
	    		err.printStackTrace();
	    	}
	    }
	}    
}
