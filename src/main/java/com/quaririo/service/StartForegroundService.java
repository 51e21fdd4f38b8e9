package com.quaririo.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.NotiUtils;

/**
 * Keeps the app running in the foreground (setting start_foreground), so calls and messages keep
 * coming in while it is in the background. Its ongoing notification opens the dialer.
 */
public class StartForegroundService extends Service {

    private static final int NOTIFICATION_ID = 3100;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.d("StartForegroundService onStartCommand");
        NotiUtils.createChannel(this);

        Intent dialer = new Intent("com.quaririo.sip.phone.action.DIALER");
        dialer.setPackage(getPackageName());
        dialer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, dialer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, NotiUtils.Channel.INFO_CHANNEL_ID)
                .setSmallIcon(R.drawable.noti_online)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.svc_foreground_text))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
