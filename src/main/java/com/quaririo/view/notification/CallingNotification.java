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
 * Notification for a call in progress; on Oreo and later it times out after 100 ms and has minimum
 * priority, so it stays out of view.
 */
public class CallingNotification extends NotificationWrapper {
    @Override
    public Notification buildPreHoneyCombNotificationWithBuilder(Context context, PendingIntent pendingIntent, String title, String text, int icon) {
        Notification notification = new Notification(icon, "", System.currentTimeMillis());
        try {
            Method m = notification.getClass().getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            // The text is passed as the content text.
            m.invoke(notification, context, title, text, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

    @Override
    public Notification buildNotificationWithBuilder(Context context, PendingIntent pendingIntent, String title, String text, int icon) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_remote_calling);

        // This shares the decline action and request code 0 with the other classes, so they all
        // update the same PendingIntent.
        final PendingIntent buttonIntentDecline =
                PendingIntent.getBroadcast(context, 0,
                        new Intent("in_call_notification_decline"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
        remoteViews.setTextViewText(R.id.desc, text);
        remoteViews.setTextViewText(R.id.title, title);

        // Unlike the other call notifications, this one is not marked ongoing, so the user can
        // swipe it away.
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setContent(remoteViews);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_CALL);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    @Override
    public Notification buildOverOreoNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_remote_calling);

            final PendingIntent buttonIntentDecline =
                    PendingIntent.getBroadcast(context, 0,
                            new Intent("in_call_notification_decline"),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
            remoteViews.setTextViewText(R.id.title, title);
            remoteViews.setTextViewText(R.id.desc, text);

            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle(title).setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setTimeoutAfter(100L)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(remoteViews);
            return builder.build();
        }else {
            return buildNotificationWithBuilder(context, pendingIntent, title, text, icon);
        }
    }

    /**
     * The views are built before the version check, so on pre-Q devices they are built and then
     * thrown away, and the Oreo path builds its own.
     */
    @Override
    public Notification buildOverQNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_remote_calling);
        final PendingIntent buttonIntentDecline =
                PendingIntent.getBroadcast(context, 0,
                        new Intent("in_call_notification_decline"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.desc, text);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle(title).setContentText(text)
                    .setFullScreenIntent(pendingIntent, true)
                    .setAutoCancel(true)
                    .setTimeoutAfter(100L)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(remoteViews);
            return builder.build();
        }else {
            // Below Q this drops to the Oreo variant, which in turn drops to the plain builder
            // below Oreo.
            return buildOverOreoNotificationWithBuilder(context, pendingIntent, channelId, title, text, icon);
        }
    }
}
