package com.quaririo.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.NotiUtils;

/**
 * Runs while the user sets up the APN of a travel USIM in the system APN settings (DialMain opens
 * them, closes itself and starts this service). Its notification leads back to the app; once a
 * mobile data connection comes up the notification says so and the service ends. It gives up
 * after 10 minutes.
 */
public class ApnService extends Service {

    private static final int NOTIFICATION_ID = 3200;
    private static final long GIVE_UP_TIME = 10 * 60 * 1000;

    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;
    private boolean mConnected = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mGiveUpRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.d("ApnService onStartCommand");
        NotiUtils.createChannel(this);
        mConnected = false;
        notify(R.string.svc_apn_guide);

        if (mNetworkCallback == null) {
            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.d("ApnService mobile data connected");
                            mConnected = true;
                            ApnService.this.notify(R.string.svc_apn_connected);
                            stopSelf();
                        }
                    });
                }
            };
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
        }
        mHandler.removeCallbacks(mGiveUpRunnable);
        mHandler.postDelayed(mGiveUpRunnable, GIVE_UP_TIME);
        return START_NOT_STICKY;
    }

    private void notify(int textId) {
        Intent dialer = new Intent("com.quaririo.sip.phone.action.DIALER");
        dialer.setPackage(getPackageName());
        dialer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, dialer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, NotiUtils.Channel.INFO_CHANNEL_ID)
                .setSmallIcon(R.drawable.noti_notice)
                .setContentTitle(getString(R.string.apn_usim_setting))
                .setContentText(getString(textId))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotiUtils.getNotificationManager(this).notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mGiveUpRunnable);
        if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
        if (!mConnected) {
            NotiUtils.getNotificationManager(this).cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }
}
