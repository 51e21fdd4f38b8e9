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
 * Incoming-call notification with a custom heads-up view; only the Q variant wires a decline
 * button.
 */
public class IncomingCallInvisibleNotification extends NotificationWrapper {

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
        RemoteViews incomingCallView = new RemoteViews(context.getPackageName(), R.layout.view_headup_incall);

        incomingCallView.setTextViewText(R.id.title, title);
        incomingCallView.setTextViewText(R.id.desc, text);

        // The second setContentText overrides the first, so text is what is shown. A tap opens
        // the content intent.
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setContent(incomingCallView);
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
        // An early return keeps older levels off the channel-based NotificationCompat builder.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return buildNotificationWithBuilder(context, pendingIntent, title, text, icon);
        }

        // No decline handler is attached before Q, so the decline area in this layout does nothing
        // here.
        RemoteViews incomingCallView = new RemoteViews(context.getPackageName(), R.layout.view_headup_incall);

        incomingCallView.setTextViewText(R.id.title, title);
        incomingCallView.setTextViewText(R.id.desc, text);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(incomingCallView);

        return builder.build();
    }

    /**
     * There is no version check here; it relies on createNotification calling it only on Q and
     * later.
     */
    @Override
    public Notification buildOverQNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon) {
        RemoteViews incomingCallView = new RemoteViews(context.getPackageName(), R.layout.view_headup_incall);
        final PendingIntent buttonIntentDecline =
                PendingIntent.getBroadcast(context, 0,
                        new Intent("in_call_notification_decline"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        incomingCallView.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
        incomingCallView.setTextViewText(R.id.title, title);
        incomingCallView.setTextViewText(R.id.desc, text);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title).setContentText(text)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(incomingCallView);

        return builder.build();
    }
}
