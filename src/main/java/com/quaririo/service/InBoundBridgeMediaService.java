package com.quaririo.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.quaririo.bridge.utils.BridgeMediaManager;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.NotiUtils;
import com.quaririo.view.notification.BridgeCallNotification;

/**
 * Foreground service for an incoming bridge push (the bridge counterpart of
 * InBoundCallMediaService). Started with extra "cid" (and "dial_number" when known), it shows the
 * bridge call notification, whose full-screen intent opens the bridge screen, and rings until the
 * bridge is taken, declined or ended, or the 60 s the bridge screens allow have passed.
 * Broadcasts it follows: "in_bridge_call_received_bye" (the caller hung up),
 * "in_call_bridge_notification_take" / "in_call_bridge_notification_decline" (bridge screen or
 * notification buttons), "in_call_notification_decline" (the notification's decline button below
 * Q) end it; "in_call_notification_answer" (Fcm.stopRing, sent when the bridge screen opens) only
 * stops the ring.
 */
public class InBoundBridgeMediaService extends Service {

    private static final int NOTIFICATION_ID = 12346;
    private static final long BRIDGE_EXPIRED_TIME = 60 * 1000;

    private PowerManager.WakeLock mWakeLock = null;
    private BridgeMediaManager mMediaManager = null;
    private BridgeActionReceiver mActionReceiver = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExpiredRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.d("IBBS bridge expired");
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String cid = intent.getStringExtra("cid");
        if (cid == null) {
            cid = "";
        }
        String dialNumber = intent.getStringExtra("dial_number");
        DebugLog.d("IBBS onStartCommand cid --> " + cid);

        try {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":bridge");
            }
            mWakeLock.acquire(10000);

            showBridgeNotification(cid, dialNumber);
            registerActionReceiver();
            startRing();

            mHandler.removeCallbacks(mExpiredRunnable);
            mHandler.postDelayed(mExpiredRunnable, BRIDGE_EXPIRED_TIME);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void showBridgeNotification(String cid, String dialNumber) {
        NotiUtils.createChannel(this);

        String name = cid;
        if (cid.length() > 0) {
            String contactName = ContactHelper.getContactsNameByPhoneNumber(this, cid);
            if (contactName != null) {
                name = contactName;
            }
        }
        PendingIntent fullScreenPendingIntent = NotiUtils.createBridgeFullScreenCallPendingIntent(this, dialNumber, cid, BRIDGE_EXPIRED_TIME);
        Notification notification = new BridgeCallNotification().createNotification(this, fullScreenPendingIntent,
                NotiUtils.Channel.BRIDGE_CHANNEL_ID, getString(R.string.svc_bridge_call_title), name, R.drawable.noti_inbound);
        startForeground(NOTIFICATION_ID, notification);
    }

    private void registerActionReceiver() {
        if (mActionReceiver != null) {
            return;
        }
        mActionReceiver = new BridgeActionReceiver();
        IntentFilter filter = new IntentFilter("in_bridge_call_received_bye");
        filter.addAction("in_call_bridge_notification_take");
        filter.addAction("in_call_bridge_notification_decline");
        filter.addAction("in_call_notification_decline");
        filter.addAction("in_call_notification_answer");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mActionReceiver, filter);
        }
    }

    private void startRing() {
        if (mMediaManager == null) {
            mMediaManager = new BridgeMediaManager(this);
            mMediaManager.startService();
        }
        mMediaManager.startRing();
    }

    private void stopRing() {
        if (mMediaManager != null) {
            mMediaManager.stopAnnoucing();
            mMediaManager.resetSettings();
            mMediaManager.stopService();
            mMediaManager = null;
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.d("IBBS onDestroy");
        mHandler.removeCallbacks(mExpiredRunnable);
        stopRing();
        if (mActionReceiver != null) {
            unregisterReceiver(mActionReceiver);
            mActionReceiver = null;
        }
        stopForeground(true);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;
        super.onDestroy();
    }

    private class BridgeActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.d("IBBS action received --> " + action);
            if ("in_call_notification_answer".equals(action)) {
                stopRing();
            } else {
                stopSelf();
            }
        }
    }
}
