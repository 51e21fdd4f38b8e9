package com.quaririo.view.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.quaririo.maaltalk.R;

import java.lang.reflect.Method;

/**
 * Notification for a call being processed; its button sends invalid_in_call_state_remove rather
 * than a decline action.
 */
public class ProcessCallNotification extends NotificationWrapper {
    @Override
    public Notification buildPreHoneyCombNotificationWithBuilder(Context context, PendingIntent pendingIntent, String title, String text, int icon) {
        Notification notification = new Notification(icon, "", System.currentTimeMillis());
        try {
            Method m = notification.getClass().getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            m.invoke(notification, context, title, text, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

    @Override
    public Notification buildNotificationWithBuilder(Context context, PendingIntent pendingIntent, String title, String text, int icon) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_remote_processing);
        // This action differs from the call classes' decline action, but it still uses request
        // code 0, so it gets its own PendingIntent.
        final PendingIntent buttonIntentDecline =
                PendingIntent.getBroadcast(context, 0,
                        new Intent("invalid_in_call_state_remove"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
        remoteViews.setTextViewText(R.id.desc, text);
        remoteViews.setTextViewText(R.id.title, title);

        android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setContent(remoteViews);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    @Override
    public Notification buildOverOreoNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_remote_processing);
            final PendingIntent buttonIntentDecline =
                    PendingIntent.getBroadcast(context, 0,
                            new Intent("invalid_in_call_state_remove"),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
            remoteViews.setTextViewText(R.id.desc, text);
            remoteViews.setTextViewText(R.id.title, title);

            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle(title).setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setTimeoutAfter(100L)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(remoteViews);
            return builder.build();
        }
        else {
            return buildNotificationWithBuilder(context, pendingIntent, title, text, icon);
        }
    }

    @Override
    public Notification buildOverQNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon) {
        // Below Q this falls back to the Oreo variant, which handles pre-Oreo levels itself.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_remote_processing);
            final PendingIntent buttonIntentDecline =
                    PendingIntent.getBroadcast(context, 0,
                            new Intent("invalid_in_call_state_remove"),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
            remoteViews.setTextViewText(R.id.desc, text);
            remoteViews.setTextViewText(R.id.title, title);

            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle(title).setContentText(text)
                    .setFullScreenIntent(pendingIntent, true)
                    .setAutoCancel(true)
                    .setTimeoutAfter(100L)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(remoteViews);
            return builder.build();
        }
        else {
            return buildOverOreoNotificationWithBuilder(context, pendingIntent, channelId, title, text, icon);
        }
    }
}
