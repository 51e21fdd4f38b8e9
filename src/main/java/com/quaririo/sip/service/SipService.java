package com.quaririo.sip.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;

import com.quaririo.global.ServicePrefs;
import com.quaririo.sip.api.ISipService;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.api.SipProfile;
import com.quaririo.sip.api.SipProfileState;
import com.quaririo.sip.api.SipUri;
import com.quaririo.sip.pjsip.PjSipService;
import com.quaririo.sip.utils.Compatibility;
import com.quaririo.sip.utils.PreferencesWrapper;
import com.quaririo.status.CallStatus;
import com.quaririo.utils.Log;
import com.quaririo.view.entitiy.CallData;

import java.util.List;

/**
 * The SIP service: runs the SIP stack, registers account 0 of the logged-in user, places and
 * takes the calls, and tells the app through broadcasts (inside its package) and CallStatus.
 * Started and bound by the screens; the binder is an ISipService.
 */
public class SipService extends Service {
    private static final String THIS_FILE = "SipService";

    public static final String ACTION_SIP_CALL_CHANGED = "com.quaririo.sip.service.CALL_CHANGED";
    public static final String ACTION_SIP_MEDIA_CHANGED = "com.quaririo.sip.service.MEDIA_CHANGED";
    public static final String ACTION_SIP_REGISTRATION_CHANGED = "com.quaririo.sip.service.REGISTRATION_CHANGED";
    public static final String ACTION_SIP_NAT_DETECT_CHANGED = "com.quaririo.sip.service.NAT_DETECT_CHANGED";
    public static final String ACTION_SIP_BOTTOMSHEET = "com.quaririo.sip.service.BOTTOMSHEET";
    public static final String EXTRA_CALL_INFO = "call_info";
    private static final String ACTION_INCALL = "com.quaririo.sip.phone.action.INCALL";

    /** The running service, null when it is not running. */
    public static SipService currentService = null;
    public static PjSipService pjService = null;
    /** Latest round-trip time (ms) and lost probes of the link, as the stack measures them. */
    public static int RTT = 0;
    public static int LOSS = 0;

    private PreferencesWrapper prefsWrapper;
    /** This service's stack (pjService while it runs; it stays with the binder after onDestroy). */
    private PjSipService stack;

    private final ISipService.Stub binder = new ISipService.Stub() {
        @Override
        public SipCallSession[] getCalls() {
            return stack.getCalls();
        }

        @Override
        public SipProfileState getSipProfileState(int accountId) {
            return SipService.this.getSipProfileState(accountId);
        }

        @Override
        public int makeCall(String callee, int accountId) {
            Log.d(THIS_FILE, "makeCall " + callee);
            return stack.makeCall(callee, accountId);
        }

        @Override
        public int xferReplace(int callId, int destCallId, int options) {
            return stack.callXferReplace(callId, destCallId, options);
        }

        @Override
        public int hangup(int callId, int status) {
            return stack.callHangup(callId, status);
        }

        @Override
        public int answer(int callId, int status) {
            return stack.callAnswer(callId, status);
        }

        @Override
        public void setMicrophoneMute(boolean on) {
            stack.mediaManager.setMicrophoneMute(on);
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            stack.mediaManager.setSpeakerphoneOn(on);
        }

        @Override
        public int reinvite(int callId, boolean unhold) {
            return stack.callReinvite(callId, unhold);
        }

        @Override
        public int hold(int callId) {
            return stack.callHold(callId);
        }

        @Override
        public int sendDtmf(int callId, int keyCode) {
            return stack.sendDtmf(callId, keyCode);
        }

        @Override
        public int sendDtmf2(int callId, String digits) {
            return stack.sendDtmf2(callId, digits);
        }

        @Override
        public void adjustVolume(SipCallSession call, int direction, int flags) {
            stack.mediaManager.adjustVolume(call, direction, flags);
        }

        @Override
        public void askThreadedRestart() {
            new Thread("sip-restart") {
                @Override
                public void run() {
                    synchronized (SipService.this) {
                        stack.sipStop();
                        startSipStack();
                    }
                }
            }.start();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(THIS_FILE, "onCreate");
        currentService = this;
        prefsWrapper = new PreferencesWrapper(this);
        stack = new PjSipService(this);
        pjService = stack;
        startSipStack();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!stack.isCreated()) {
            startSipStack();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d(THIS_FILE, "onDestroy");
        stack.sipStop();
        broadcastBottomSheet(View.GONE); // no call rings any more
        if (currentService == this) {
            currentService = null;
        }
        if (pjService == stack) {
            pjService = null;
        }
        super.onDestroy();
    }

    private synchronized void startSipStack() {
        if (!stack.sipStart(ServicePrefs.mRTT_IP, ServicePrefs.mRTT_PORT)) {
            return;
        }
        registerAccount();
    }

    /** Account 0 is the logged-in user's (ServicePrefs.buildAccount); without a login there is none. */
    private void registerAccount() {
        SipProfile account = null;
        if (ServicePrefs.mLogin && ServicePrefs.mUserID != null && ServicePrefs.mUserID.length() > 0) {
            account = ServicePrefs.buildAccount(new SipProfile());
        }
        stack.setAccount(account, isConnectivityValid());
        if (account == null) {
            onRegistrationChanged();
        }
    }

    /** Re-reads the login (server, user) and registers account 0 again. */
    public synchronized void changeSipStack() {
        Log.d(THIS_FILE, "changeSipStack");
        if (!stack.isCreated()) {
            startSipStack();
        } else {
            registerAccount();
        }
    }

    public void wifiConfigChanged() {
        stack.setAccountRegistration(isConnectivityValid());
    }

    public void dataConnectionChanged() {
        stack.setAccountRegistration(isConnectivityValid());
    }

    public SipProfileState getSipProfileState(int accountId) {
        return stack.getProfileState(accountId);
    }

    /** SIP goes over Wi-Fi, and over mobile data only while the "use_mobile" setting allows it. */
    private boolean isConnectivityValid() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            return prefsWrapper.getPreferenceBooleanValue(PreferencesWrapper.USE_MOBILE);
        }
        return true;
    }

    // ---- stack events (main thread)

    public void onRegistrationChanged() {
        broadcast(new Intent(ACTION_SIP_REGISTRATION_CHANGED));
    }

    public void onNatDetected() {
        broadcast(new Intent(ACTION_SIP_NAT_DETECT_CHANGED));
    }

    /**
     * An INVITE came in. It is turned away busy when another call is up or the phone is in a
     * native call; otherwise it rings and the screen (or the incoming-call notification) comes up.
     */
    public void onIncomingCall(SipCallSession call) {
        int callId = call.getCallId();
        String number = remoteNumber(call);
        Log.d(THIS_FILE, "incoming call " + callId + " from " + number);
        if (stack.hasOtherActiveCall(callId)
                || CallStatus.INSTANCE.getNativeStatus() == TelephonyManager.CALL_STATE_OFFHOOK) {
            stack.callAnswer(callId, 486);
            broadcast(new Intent("in_call_notification_answer_decline").putExtra("cid", number));
            return;
        }
        CallStatus.INSTANCE.update(new CallData(call.getCallState(), callId, number));
        stack.mediaManager.startRing();
        stack.callAnswer(callId, 180);
        broadcastBottomSheet(View.VISIBLE);
        broadcastCallChanged(call);
        if (isAppInForeground()) {
            broadcast(new Intent("in_call_notification_application_active").putExtra("cid", number));
            launchInCall(call);
        } else {
            broadcast(new Intent("treat_incoming_call").putExtra("cid", number));
            // from Android 10 a background service may not open a screen: the notification's
            // full-screen intent does it
            if (!Compatibility.isCompatible(Build.VERSION_CODES.Q)) {
                launchInCall(call);
            }
        }
    }

    public void onCallStateChanged(SipCallSession call) {
        int state = call.getCallState();
        Log.d(THIS_FILE, "call " + call.getCallId() + " state " + state);
        updateCallStatus(call);
        MediaManager media = stack.mediaManager;
        if (call.isIncoming() && state >= SipCallSession.InvState.CONNECTING) {
            if (!stack.hasRingingCall()) {
                media.stopRing();
                broadcastBottomSheet(View.GONE);
            }
            if (state == SipCallSession.InvState.CONFIRMED) {
                broadcast(new Intent("in_call_notification_confirmed").putExtra("cid", remoteNumber(call)));
            }
        }
        if (state == SipCallSession.InvState.CALLING || state == SipCallSession.InvState.CONNECTING) {
            media.setAudioInCall();
        } else if (state == SipCallSession.InvState.DISCONNECTED && stack.getActiveCallInProgress() == null) {
            media.unsetAudioInCall();
        }
        broadcastCallChanged(call);
    }

    public void onCallMediaChanged(SipCallSession call) {
        broadcastCallChanged(call);
        broadcast(new Intent(ACTION_SIP_MEDIA_CHANGED));
    }

    /** CallStatus follows the call in progress, else the call that just changed. */
    private void updateCallStatus(SipCallSession changed) {
        SipCallSession current = stack.getActiveCallInProgress();
        if (current == null) {
            current = changed;
        }
        CallStatus.INSTANCE.update(new CallData(current.getCallState(), current.getCallId(), remoteNumber(current)));
    }

    private static String remoteNumber(SipCallSession call) {
        String user = SipUri.parseSipContact(call.getRemoteContact()).userName;
        return user != null ? user : "";
    }

    private void broadcastCallChanged(SipCallSession call) {
        broadcast(new Intent(ACTION_SIP_CALL_CHANGED).putExtra(EXTRA_CALL_INFO, call));
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Whether the reject-with-message sheet shows. Sticky: the call screen registers its receiver
     * only once it is up, after the call started ringing, and gets the latest state then.
     */
    private void broadcastBottomSheet(int visible) {
        Intent intent = new Intent(ACTION_SIP_BOTTOMSHEET).putExtra("visible", visible);
        intent.setPackage(getPackageName());
        sendStickyBroadcast(intent);
    }

    private void launchInCall(SipCallSession call) {
        Intent intent = new Intent(ACTION_INCALL);
        intent.putExtra(EXTRA_CALL_INFO, call);
        intent.setPackage(getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(THIS_FILE, "cannot show the incoming call", e);
        }
    }

    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
