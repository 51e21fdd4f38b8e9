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
 * Builds the notification for a bridged call in four API-level variants;
 * NotificationWrapper.createNotification picks one by the running SDK level.
 */
public class BridgeCallNotification extends NotificationWrapper {
    @Override
    public Notification buildPreHoneyCombNotificationWithBuilder(Context context, PendingIntent pendingIntent, String title, String text, int icon) {
        // The ticker text is empty, so this notification shows no ticker line when it is posted.
        Notification notification = new Notification(icon, "", System.currentTimeMillis());
        try {
            // setLatestEventInfo is looked up by reflection so this class needs no compile-time
            // reference to it; if the method is not found, any exception is swallowed and the bare
            // notification is returned.
            Method m = notification.getClass().getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            // The title and text are passed as the title and content text.
            m.invoke(notification, context, title, text, pendingIntent);
        } catch (Exception e) {
        }

        return notification;
    }

    @Override
    public Notification buildNotificationWithBuilder(Context context, PendingIntent pendingIntent, String title, String text, int icon) {
        // The pre-Q layout is used on this path even though the Q path uses a different layout.
        RemoteViews incomingCallView = new RemoteViews(context.getPackageName(), R.layout.view_headup_incall_under_q);

        // Request code 0 with FLAG_UPDATE_CURRENT means every decline intent with this action
        // shares one PendingIntent, so a newer build replaces the older one's extras.
        final PendingIntent buttonIntentDecline =
                PendingIntent.getBroadcast(context, 0,
                        new Intent("in_call_notification_decline"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        incomingCallView.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
        incomingCallView.setTextViewText(R.id.title, title);
        incomingCallView.setTextViewText(R.id.desc, text);


        android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setContent(incomingCallView);

        // build() exists from Jelly Bean on; older levels have only getNotification().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    @Override
    public Notification buildOverOreoNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon) {
        // Below Oreo there is no channel, so this falls back to the plain builder and channelId is
        // ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            RemoteViews incomingCallView = new RemoteViews(context.getPackageName(), R.layout.view_headup_incall_under_q);
            final PendingIntent buttonIntentDecline =
                    PendingIntent.getBroadcast(context, 0,
                            new Intent("in_call_notification_decline"),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            incomingCallView.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
            incomingCallView.setTextViewText(R.id.title, title);
            incomingCallView.setTextViewText(R.id.desc, text);

            // Ongoing together with auto-cancel means a tap dismisses it but a swipe does not.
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
        }else {
            return buildNotificationWithBuilder(context, pendingIntent, title, text, icon);
        }
    }

    @Override
    public Notification buildOverQNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon) {
        // Below Q this falls back to buildNotificationWithBuilder, not to the Oreo variant.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {


            RemoteViews incomingCallView = new RemoteViews(context.getPackageName(), R.layout.view_headup_incall);
            final PendingIntent buttonIntentDecline =
                    PendingIntent.getBroadcast(context, 0,
                            new Intent("in_call_bridge_notification_decline"),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            incomingCallView.setOnClickPendingIntent(R.id.container_decline, buttonIntentDecline);
            incomingCallView.setTextViewText(R.id.title, title);
            incomingCallView.setTextViewText(R.id.desc, text);
            // The button labels are fixed Korean strings rather than string resources.
            incomingCallView.setTextViewText(R.id.txt_answer, "연결하기");
            incomingCallView.setTextViewText(R.id.txt_decline, "거절하기");

            // The full-screen intent takes the place of the content intent, so on Q and later a
            // tap goes through the full-screen intent.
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
        }else {
            return buildNotificationWithBuilder(context, pendingIntent, title, text, icon);
        }
    }
}
