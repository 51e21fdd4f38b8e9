package com.quaririo.view.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * Plain notification with no custom views; on Oreo and later it has minimum priority and is
 * removed after 100 ms.
 */
public class IncomingCallVisibleNotification extends NotificationWrapper {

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
        // No category or ongoing flag is set, so this is an ordinary, dismissible notification.
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    @Override
    public Notification buildOverOreoNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return buildNotificationWithBuilder(context, pendingIntent, title, text, icon);
        }

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setTimeoutAfter(100L)
                .setPriority(Notification.PRIORITY_MIN);
        return builder.build();
    }

    @Override
    public Notification buildOverQNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon) {
        // Delegates down the chain Q, then Oreo, then the plain builder.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return buildOverOreoNotificationWithBuilder(context, pendingIntent, channelId, title, text, icon);
        }

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title).setContentText(text)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .setTimeoutAfter(100L)
                .setPriority(Notification.PRIORITY_MIN);
        return builder.build();
    }
}
