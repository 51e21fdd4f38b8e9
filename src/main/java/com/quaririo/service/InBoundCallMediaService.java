/*
 * Runs an incoming-call push as a foreground service: it shows the call notification, watches the
 * native phone line and starts and binds SipService. onStartCommand drops a push when CallStatus
 * already reports status 3, or when DialMain is in the foreground and the push is not a snooze
 * start. Otherwise, for operation code 0, it takes a wake lock, goes foreground, creates and
 * registers two receivers and records the call in CallStatus. NotificationActionReceiver then
 * answers later broadcasts by hanging up, declining or replacing the notification posted under id
 * 12345. onDestroy unregisters everything, resets CallStatus and unbinds SipService.
 */
package com.quaririo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.quaririo.App;
import com.quaririo.DialMain;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.ISipService;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.service.SipService;
import com.quaririo.sip.utils.PreferencesWrapper;
import com.quaririo.status.CallStatus;
import com.quaririo.status.WaitingStatus;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.NotiUtils;
import com.quaririo.utils.ServiceUtils;
import com.quaririo.view.entitiy.CallActionData;
import com.quaririo.view.entitiy.CallData;
import com.quaririo.view.notification.CallingNotification;
import com.quaririo.view.notification.IncomingCallInvisibleNotification;
import com.quaririo.view.notification.IncomingCallVisibleNotification;
import com.quaririo.view.notification.ProcessCallNotification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Foreground service that handles an incoming call push.
 * It shows the incoming call notifications, watches the native phone state
 * and starts and binds the sip service.
 */
public class InBoundCallMediaService extends Service implements View.OnKeyListener{

    
    private PreferencesWrapper mPrefsWrapper;
    
    // Intent extra keys used when starting the service
    public @interface Operations {
        /**
         * Integer extra read with default 0. A value of 0 runs the full incoming-call setup; any
         * other value skips it, so the service only makes sure SipService is running and bound.
         */
        String ACTION_OPERATION_CODE = "operation_code";
        /**
         * Boolean extra. When true, the push is handled even while DialMain is in the foreground,
         * and the visible notification is shown instead of the processing one.
         */
        String ACTION_OPERATION_SNOOZE_START = "snooze_start";
    }

    private AudioManager mAudioManager;
    /**
     * Taken with a 10000 ms timeout on the operation-code-0 path; onDestroy releases it and nulls
     * it if the field is set.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Each of these three is cleared to null by stopService() after being unregistered, so the
     * second of onTaskRemoved and onDestroy finds nothing left to undo.
     */
    private PhoneStateChangeReceiver mNativePhoneReceiver = null;
    /**
     * Built lazily by PhoneStateChangeReceiver on the first phone-state broadcast, not in
     * initMediaServiceResources.
     */
    private NativePhoneStateListener mNativePhoneListener = null;
    private NotificationActionReceiver mNotificationActReceiver = null;

    /**
     * Binder to the service handling sipStack and signaling
     */
    private ISipService mSipService = null;
    /**
     * Binding is asynchronous, so mSipService stays null until onServiceConnected runs. Callers
     * such as the receivers and onKey can therefore meet a null binder shortly after start.
     */
    private ServiceConnection mSipConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mSipService = ISipService.Stub.asInterface(iBinder);
            try {
                DebugLog.d("SipConnection onServiceConnected componentName --> " + componentName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            DebugLog.d("SipConnection onServiceDisconnected componentName --> " + componentName);
            mSipService = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.d("onBind called");
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.d("onCreate called");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            DebugLog.d("IBCS onStartCommand current call state --> " + CallStatus.INSTANCE.getCurrentStatus());

            if (intent == null) {
                return START_NOT_STICKY;
            }

            String cid = "";
            if(intent != null && intent.hasExtra("cid")){
                cid = intent.getStringExtra("cid");
            }

            FirebaseCrashlytics.getInstance().log("InBoundCallMediaService onStartCommand called. cid: " + cid);


            int operationCode = 0;
            if(intent != null && intent.hasExtra(Operations.ACTION_OPERATION_CODE)) {
                operationCode = intent.getIntExtra(Operations.ACTION_OPERATION_CODE, 0);
            }

            boolean isSnoozeStart = false;
            if(intent != null && intent.hasExtra(Operations.ACTION_OPERATION_SNOOZE_START)) {
                isSnoozeStart = intent.getBooleanExtra(Operations.ACTION_OPERATION_SNOOZE_START, false);
            }
            
            DebugLog.d("IBCS onStartCommand operationCode --> " + operationCode);
            DebugLog.d("IBCS onStartCommand snooze condition current --> " + isSnoozeStart);
            DebugLog.d("IBCS onSTartCommand App.isDailMainForeground --> " + App.isDialMainForeground);
            
            // An incoming call is already being handled
            if(CallStatus.INSTANCE.getCurrentStatus() == 3){
                DebugLog.d("IBCS onStartCommand Already incoming call exist --> escape condition");
                return START_NOT_STICKY;
            }
            
            // Service application Showing in forground
            if(App.isDialMainForeground){
                DebugLog.d("IBCS onStartCommand Service Already running --> escape condition");
                
                if(!isSnoozeStart){
                    return START_NOT_STICKY;
                }
            }
            
            // The order matters: startForeground inside showStartUpNotification comes first, and
            // startServices registers the receivers that initMediaServiceResources has just
            // created.
            if (operationCode == 0) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
                mWakeLock.acquire(10000);

                showStartUpNotification(intent, cid);
                initMediaServiceResources();
                startServices();

                // A snooze start replaces the notification under id 12345 with the visible variant
                // once more, now that the receivers are registered.
                if (isSnoozeStart) {
                    visibleNotification(intent, cid);
                } else {
                    CallStatus.INSTANCE.getCurrentStatus();
                }

                // Records call action 1 and status 3 with the pushed cid; that status 3 is what
                // blocks the duplicate check above until onDestroy resets it to 0.
                CallStatus.INSTANCE.updateCallAction(new CallActionData(1));
                CallStatus.INSTANCE.update(new CallData(3, 0, cid));

            } else {
                DebugLog.d("IBCS onStartCommand operationCode 11 stop ring from fcm.stopRing"); 
            }
            
            // Start sip service if stopped
            if (!ServiceUtils.isRunningService(InBoundCallMediaService.this, SipService.class)) {
                intent = new Intent(InBoundCallMediaService.this, SipService.class);
                
                startService(intent);
            }
            
            // Ensure service is binded
            Intent sipService = new Intent(InBoundCallMediaService.this, SipService.class);
            bindService(sipService, mSipConnection, Context.BIND_AUTO_CREATE);

        }catch (Exception ex) {
            ex.printStackTrace();
            stopSelf();
        }
        
        return START_NOT_STICKY;
    }

    /**
     * Stores cid in CallStatus, posts the call notification through startForeground, and then at
     * once replaces it under the same id with either the visible or the processing notification.
     */
    private void showStartUpNotification(Intent intent, String cid){
        boolean isSnoozeStart = false;
        if(intent != null && intent.hasExtra(Operations.ACTION_OPERATION_SNOOZE_START)) {
            isSnoozeStart = intent.getBooleanExtra(Operations.ACTION_OPERATION_SNOOZE_START, false);
        }

        DebugLog.d("IBCS showStartUpNotification isSnoozeStart --> " + isSnoozeStart);

        try{
            CallStatus.INSTANCE.updatePushCallNumber(cid);
            NotificationManager manager = NotiUtils.getNotificationManager(InBoundCallMediaService.this);

            NotiUtils.createChannel(InBoundCallMediaService.this);

            PendingIntent fullScreenPendingIntent = NotiUtils.createFullScreenCallPendingIntent(this, cid);
            Notification notification = null;
            // From Q onward the notification carries a full-screen PendingIntent and true flags;
            // below Q it has no full-screen intent and the first flag is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                notification = NotiUtils.createCallNotification(this, fullScreenPendingIntent, "maaltalk_channel_call", "전화수신요청", cid, R.drawable.noti_inbound, true, true);
            } else {
                notification = NotiUtils.createCallNotification(this, null, "maaltalk_channel_call", "전화수신요청", cid, R.drawable.noti_inbound, false, true);
            }

            // Every later notify call in this service uses id 12345, so each one replaces this
            // foreground notification rather than adding another.
            startForeground(12345,notification); //notification 띄우기
            // Both the Q-and-later branch and the older branch call underQOverrideNotification;
            // only the older branch also sets ServicePrefs.mPush.
            if (isSnoozeStart) {
                visibleNotification(intent, "");

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                underQOverrideNotification(intent, "");

            } else {

                underQOverrideNotification(intent, "");
                ServicePrefs.mPush = true;
                Intent noByeintent = new Intent(this, DialMain.class);
                noByeintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                noByeintent.putExtra("NO_DELAY", true);
                noByeintent.putExtra("push", true);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the same call notification as showStartUpNotification, but from the number held in
     * CallStatus. It posts with notify instead of startForeground and is triggered by the
     * treat_incoming_call broadcast.
     */
    private void showStartUpWithInviteNotification(){
        try {
            String cid = CallStatus.INSTANCE.getCurrentCallNumber();

            NotificationManager manager = NotiUtils.getNotificationManager(InBoundCallMediaService.this);
            NotiUtils.createChannel(InBoundCallMediaService.this);


            PendingIntent fullScreenPendingIntent = NotiUtils.createFullScreenCallPendingIntent(this, cid);
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                notification = NotiUtils.createCallNotification(this, fullScreenPendingIntent, "maaltalk_channel_call", "전화수신요청", cid, R.drawable.noti_inbound, true, true);
            } else {
                notification = NotiUtils.createCallNotification(this, null, "maaltalk_channel_call", "전화수신요청", cid, R.drawable.noti_inbound, false, true);
            }

            manager.notify(12345,notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the notification to the in-call variant on the confirmed broadcast. An empty cid
     * falls back to the number held in CallStatus.
     */
    private void updateStartUpNotification(Intent intent, String cid){
        try{
            if(cid.equals("")){
                cid = CallStatus.INSTANCE.getCurrentCallNumber();
            }

            Notification notification = new CallingNotification().createNotification(this, null, "maaltalk_channel_info", "통화중", cid, R.drawable.noti_inbound);

            NotificationManager notificationManager = NotiUtils.getNotificationManager(InBoundCallMediaService.this);
            NotiUtils.createChannel(InBoundCallMediaService.this);

            // This is an assignment, not a bitwise OR, so any flags that createNotification set
            // are replaced by FLAG_ONLY_ALERT_ONCE. The same pattern appears in the methods below.
            notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
            notificationManager.notify(12345,notification);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the processing notification with fixed title and text; the intent and cid arguments
     * are not read.
     */
    private void underQOverrideNotification(Intent intent, String cid){
        try{
            DebugLog.d("underQOverride Notification called...");
            Notification notification = new ProcessCallNotification().createNotification(this, null, "maaltalk_channel_info", "전화 수신 요청을 처리중.", "연결이 완료되면 전화 수신화면으로 이동합니다.", R.drawable.noti_inbound);

            NotificationManager notificationManager = NotiUtils.getNotificationManager(InBoundCallMediaService.this);
            NotiUtils.createChannel(InBoundCallMediaService.this);

            notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
            notificationManager.notify(12345,notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cid argument is overwritten: the intent's cid extra wins, and an empty result falls back
     * to CallStatus. For example, calling with cid "" and an intent that has no extra shows
     * CallStatus's number.
     */
    private void visibleNotification(Intent intent, String cid){
        try{
            DebugLog.d("visibleNotification called...");

            if(intent != null && intent.hasExtra("cid")){
                cid = intent.getStringExtra("cid");
            } else {
                cid = "";
            }

            if(cid.equals("")){
                cid = CallStatus.INSTANCE.getCurrentCallNumber();
            }
            
            Notification notification = new IncomingCallVisibleNotification().createNotification(this, null, "maaltalk_channel_info", "전화수신요청", cid, R.drawable.noti_inbound);

            NotificationManager notificationManager = NotiUtils.getNotificationManager(InBoundCallMediaService.this);
            NotiUtils.createChannel(InBoundCallMediaService.this);

            notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
            notificationManager.notify(12345,notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Restores the full-screen call notification. The PendingIntent always uses CallStatus's
     * number, even when the intent supplies a cid. FLAG_ONLY_ALERT_ONCE is not set, and a failure
     * stops the whole service.
     */
    private void invisibleNotification(Intent intent){
        try{
            String cid = "";
            if(intent != null && intent.hasExtra("cid")){
                cid = intent.getStringExtra("cid");
            }

            if(cid.equals("")){
                cid = CallStatus.INSTANCE.getCurrentCallNumber();
            }

            PendingIntent fullScreenPendingIntent = NotiUtils.createFullScreenCallPendingIntent(this, CallStatus.INSTANCE.getCurrentCallNumber());
            Notification notification = new IncomingCallInvisibleNotification().createNotification(this, fullScreenPendingIntent, "maaltalk_channel_call", "전화수신요청", cid, R.drawable.noti_inbound);

            NotificationManager notificationManager = NotiUtils.getNotificationManager(InBoundCallMediaService.this);
            NotiUtils.createChannel(InBoundCallMediaService.this);

            notificationManager.notify(12345,notification);

        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Must run before startServices, which registers these receiver instances.
     */
    private void initMediaServiceResources() {
        mPrefsWrapper = new PreferencesWrapper(getApplicationContext());
        mNativePhoneReceiver = new PhoneStateChangeReceiver();
        mNotificationActReceiver = new NotificationActionReceiver();
    }

    private void startServices(){
        // Only attaches the native call-state listener indirectly: PhoneStateChangeReceiver
        // creates it on the first broadcast.
        registerReceiver(mNativePhoneReceiver,new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // These custom actions drive NotificationActionReceiver. From Tiramisu onward the receiver
        // is registered as not exported, so other apps cannot deliver them.
        IntentFilter filter = new IntentFilter("in_call_notification_answer");
        filter.addAction("in_call_notification_decline");
        filter.addAction("in_call_notification_answer_decline");
        filter.addAction("in_call_notification_confirmed");
        filter.addAction("in_call_notification_application_active");
        filter.addAction("in_call_notification_exit_visible");
        filter.addAction("treat_incoming_call");
        filter.addAction("invalid_in_call_state_remove");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNotificationActReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNotificationActReceiver, filter);
        }

    }
    
    /**
     * This no-argument method only detaches receivers and the listener. The stopService(Intent)
     * calls elsewhere in this class are Context's method and stop SipService instead.
     */
    private void stopService(){
        
        if (mNativePhoneReceiver != null) {
            unregisterReceiver(mNativePhoneReceiver);
            mNativePhoneReceiver = null;
        }

        if (mNativePhoneListener != null) {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE detaches the listener from TelephonyManager; without it, call-state
            // callbacks would continue after the service ends.
            telephony.listen(mNativePhoneListener, PhoneStateListener.LISTEN_NONE);
            mNativePhoneListener = null;
        }
        
        if (mNotificationActReceiver != null) {
            unregisterReceiver(mNotificationActReceiver);
            mNotificationActReceiver = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        DebugLog.d("onTaskRemoved called --> ");
        stopService();
        stopForeground(true);
        super.onTaskRemoved(rootIntent);
    }

    public void onDestroy() {
        DebugLog.d("onDestroy called");
        try {
            // Stop the ring if it is still ringing
            if (SipService.pjService != null) {
                if (SipService.pjService.mediaManager != null && SipService.pjService.mediaManager.isRinging()) {
                    SipService.pjService.mediaManager.stopRing();
                }
            }
            
            stopService();
            // Resetting the status to 0 lets the next push pass the status-3 check in
            // onStartCommand.
            CallStatus.INSTANCE.update(new CallData(0,0,""));
            CallStatus.INSTANCE.updatePushCallNumber("");
            CallStatus.INSTANCE.updateCallAction(new CallActionData(0));
            WaitingStatus.callWaitQueue.clear();
            
            // A single catch covers this whole block, so if unbindService throws, for example
            // because no binding was made, the steps below it are skipped.
            unbindService(mSipConnection);
            mSipService = null;
            
            stopForeground(true);

            if(mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            
        } catch (Exception e) {}
        
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        DebugLog.d("onLowMemory called");
        super.onLowMemory();
    }

    /**
     * Only the first phone-state broadcast does work; later ones see a non-null listener and
     * return, until stopService() clears the field.
     */
    private class PhoneStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mNativePhoneListener == null) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                mNativePhoneListener = new NativePhoneStateListener();
                telephony.listen(mNativePhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }
    
    private class NativePhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

                //SIP앱이 포어그라운드에 있을 경우 리턴
                if(App.isDialMainForeground){
                    return;
                }
                
                if(CallStatus.INSTANCE.getCurrentStatus() == 3 || CallStatus.INSTANCE.getCurrentStatus() == 2){
                    // The native phone went off hook: hang up the sip call and stop the sip service.
                    try {
                        // mSipService can still be null if the binding has not connected yet; the
                        // resulting NullPointerException is caught and SipService is not stopped.
                        mSipService.hangup(-1, 0);
                        stopService(new Intent(InBoundCallMediaService.this, SipService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
            }
            
            CallStatus.INSTANCE.setNativeStatus(state);
        }
    }

    private class NotificationActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A decline hangs up and stops the service, answer_decline rejects the call, and the
            // other actions swap the notification under id 12345 or drop foreground.
            String action = intent.getAction();

            String cid = "";
            if(intent.hasExtra("cid")){
                cid = intent.getStringExtra("cid");
            }

            DebugLog.d("notification receiver cid --> " + cid);
            
            
            if (action.equals("in_call_notification_decline")) {
                DebugLog.d("notification action received --> in_call_notification_decline");
                DebugLog.d("notification action received callId --> " + CallStatus.INSTANCE.getCurrentCallId());
                
                try{
                    // The binder is captured in a local so the worker thread uses the value held
                    // now. stopSelf then runs at once, without waiting for the hangup thread to
                    // finish.
                    final ISipService sipService = mSipService;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sipService.hangup(-1, 0);
                                stopService(new Intent(InBoundCallMediaService.this, SipService.class));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }catch(Exception e){
                    e.printStackTrace();
                    stopSelf();
                }
                stopSelf();
            } else if (action.equals("in_call_notification_answer_decline")) {

                try {
                    DebugLog.d("notification action received --> in_call_notification_answer_decline");
                    // Rejects the current call by answering it with status 603, SIP's Decline
                    // code; the service stops whether or not the call succeeds.
                    mSipService.answer(CallStatus.INSTANCE.getCurrentCallId(), 603);
                } catch (Exception e) {
                    e.printStackTrace();
                    stopSelf();
                }
                stopSelf();
            } else if (action.equals("in_call_notification_answer")) {
                DebugLog.d("in_call_notification_answer");
            } else if (action.equals("in_call_notification_confirmed")) {
                DebugLog.d("in_call_notification_confirmed");
                updateStartUpNotification(intent, cid);
            } else if (action.equals("in_call_notification_application_active")) {
                DebugLog.d("in_call_notification_application_active");
                visibleNotification(intent, cid);
            } else if (action.equals("in_call_notification_exit_visible")) {
                DebugLog.d("in_call_notification_exit_visible");
                invisibleNotification(intent);
            } else if (action.equals("in_call_notification_received_bye")) {
                DebugLog.d("in_call_notification_received_bye");
            } else if (action.equals("treat_incoming_call")) {
                DebugLog.d("treat_incoming_call");
                showStartUpWithInviteNotification();
            } else if (action.equals("invalid_in_call_state_remove")) {
                DebugLog.d("invalid_in_call_state_remove");
                // Drops the foreground state and removes its notification, but the service and its
                // receivers keep running.
                stopForeground(true);
            }

 
        }
    }

    /**
     * Returns the active session with the latest connect start. For example, active sessions at
     * 100 and 180 plus an inactive one at 250 give the one at 180. The result is null when there
     * is no session, when no active session has a start above 0 (the comparison is strict), or
     * when the binder fails or is null.
     */
    private SipCallSession getCurrentCallInfo(){


        try{
            DebugLog.d("getCurrentCallInfo()");

            long latestStart = 0;

            SipCallSession firstCurrentCallInfo = null;

            SipCallSession[] sessionInfo = null;

            try {
                sessionInfo = mSipService.getCalls();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (sessionInfo == null) {
                return null;
            }
            DebugLog.d("callsInfo size --> " + sessionInfo.length);
            // Pick the active call that connected most recently
            for (SipCallSession callInfo : sessionInfo) {
                if (callInfo.isActive()) {

                    if (latestStart < callInfo.getConnectStart()) {
                        latestStart = callInfo.getConnectStart();
                        firstCurrentCallInfo = callInfo;
                    }

                }
            }

            return firstCurrentCallInfo;
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Volume keys are consumed, returning true, even when no SIP binder exists. Volume-down maps
     * to ADJUST_LOWER and volume-up to ADJUST_RAISE, and a null session from getCurrentCallInfo is
     * passed through as it is.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            int direction = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ?
                    AudioManager.ADJUST_LOWER :
                    AudioManager.ADJUST_RAISE;

            SipCallSession callInfo = getCurrentCallInfo();

            if(mSipService != null){
                try {
                    mSipService.adjustVolume(callInfo, direction, 1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
        return false;
    }
}
