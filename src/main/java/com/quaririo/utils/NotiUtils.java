/*
 * Creates the app's notification channels, the full-screen PendingIntents that open the call or
 * bridge screen, and the Notification objects for incoming calls. On API 26 and later,
 * createChannel should run before anything is posted, because the channelId passed to
 * createCallNotification must name an existing channel. createCallNotification picks a builder by
 * API level: Q and above, O to P, or older. The Q and Oreo builders hand off to each other, or to
 * the legacy builder, depending on customView and the SDK level.
 */
package com.quaririo.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.quaririo.maaltalk.R;

public class NotiUtils {
    /**
     * The channel ids are String constants on an annotation type. createChannel deletes the
     * channel named by OLD_CHANNEL_ID and creates the other four when they are missing.
     */
    public @interface Channel {
        String BRIDGE_CHANNEL_ID = "maaltalk_channel_bridge";
        String CALL_CHANNEL_ID = "maaltalk_channel_call";
        String INFO_CHANNEL_ID = "maaltalk_channel_info";
        String NEW_CHANNEL_ID = "maaltalk_channel_01";
        String OLD_CHANNEL_ID = "channel_01";
    }

    public static android.app.NotificationManager getNotificationManager(Context context) {
        return (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns at once below API 26, where channels do not exist. Each channel is created only when
     * absent, so repeated calls leave existing channels and any user changes untouched. Changing
     * an existing channel's importance or sound therefore needs a new id.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        android.app.NotificationManager notificationManager = getNotificationManager(context);
        // Removing the old id keeps the user from seeing two app-named channels. A fresh install
        // has no old channel and skips this step.
        if (notificationManager.getNotificationChannel(Channel.OLD_CHANNEL_ID) != null) {
            notificationManager.deleteNotificationChannel(Channel.OLD_CHANNEL_ID);
        }
        if (notificationManager.getNotificationChannel(Channel.NEW_CHANNEL_ID) == null) {
            // IMPORTANCE_HIGH allows heads-up display.
            notificationManager.createNotificationChannel(new NotificationChannel(Channel.NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        if (notificationManager.getNotificationChannel(Channel.CALL_CHANNEL_ID) == null) {
            NotificationChannel callChannel = new NotificationChannel(Channel.CALL_CHANNEL_ID, context.getString(R.string.pns_call_title), NotificationManager.IMPORTANCE_HIGH);
            // setSound(null, null) makes notifications on this channel silent even though its
            // importance is high.
            callChannel.setSound(null, null);
            notificationManager.createNotificationChannel(callChannel);
        }
        if (notificationManager.getNotificationChannel(Channel.BRIDGE_CHANNEL_ID) == null) {
            NotificationChannel bridgeChannel = new NotificationChannel(Channel.BRIDGE_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            bridgeChannel.setSound(null, null);
            notificationManager.createNotificationChannel(bridgeChannel);
        }
        if (notificationManager.getNotificationChannel(Channel.INFO_CHANNEL_ID) == null) {
            // IMPORTANCE_DEFAULT: the notification is shown but does not pop up as heads-up.
            NotificationChannel infoChannel = new NotificationChannel(Channel.INFO_CHANNEL_ID, "통화정보", NotificationManager.IMPORTANCE_DEFAULT);
            infoChannel.setSound(null, null);
            notificationManager.createNotificationChannel(infoChannel);
        }
    }

    /**
     * On Q and above the full-screen intent targets the DIALER action, and on older releases the
     * INCALL action. Both use the same flag chain and call number. getFullScreenPendingIntent is
     * read only after build(context) has run on the same builder.
     */
    public static PendingIntent createFullScreenCallPendingIntent(Context context, String callNumber) {
        CallPendingIntentBuilder.FullScreenIntentBuilder fullScreenIntentBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fullScreenIntentBuilder = new CallPendingIntentBuilder.FullScreenIntentBuilder("com.quaririo.sip.phone.action.DIALER");
        } else {
            fullScreenIntentBuilder = new CallPendingIntentBuilder.FullScreenIntentBuilder("com.quaririo.sip.phone.action.INCALL");
        }
        fullScreenIntentBuilder.extraPush(true).noDelay(true).isNewTask(true).isSingleTop(true).isClearTask(false).callNumber(callNumber).build(context);
        return fullScreenIntentBuilder.getFullScreenPendingIntent();
    }

    /**
     * Uses the same flag chain as the call version, adds cid and expiredTime, and always uses the
     * BRIDGE action whatever the API level.
     */
    public static PendingIntent createBridgeFullScreenCallPendingIntent(Context context, String callNumber, String cid, long expiredTime) {
        BridgePendingIntentBuilder.FullScreenIntentBuilder fullScreenIntentBuilder = new BridgePendingIntentBuilder.FullScreenIntentBuilder("com.quaririo.bridge.action.BRIDGE");
        // The call number, cid and expiry time are carried to the bridge screen. The bridge
        // screen decides whether the expiry time is still valid.
        fullScreenIntentBuilder.extraPush(true).noDelay(true).isNewTask(true).isSingleTop(true).isClearTask(false).callNumber(callNumber).cid(cid).expiredTime(expiredTime).build(context);
        return fullScreenIntentBuilder.getFullScreenPendingIntent();
    }

    /**
     * channelId is used only on API 26 and later. ongoing sets ongoing, and customView selects
     * the custom heads-up layout with a decline button.
     */
    public static Notification createCallNotification(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon, boolean ongoing, boolean customView) {

        // Example: on API 31 with customView true, the Q builder returns a
        // DecoratedCustomViewStyle notification with a full-screen intent. On the same device with
        // customView false, it passes to the Oreo builder's plain branch, which sets a content
        // intent instead of a full-screen one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return buildAndroidQNotificationWithBuilder(context, pendingIntent, channelId, title, text, icon, ongoing, customView);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return buildOreoNotificationWithBuilder(context, pendingIntent, channelId, title, text, icon, ongoing, customView);
        } else {
            return buildNotificationWithBuilder(context, pendingIntent, title, text, icon, ongoing, customView);
        }
    }

    /**
     * Legacy path without a channel, using the platform Notification.Builder. The RemoteViews is
     * filled even when customView is false, but it is attached only when customView is true.
     */
    private static Notification buildNotificationWithBuilder(Context context, PendingIntent pendingIntent, String title, String text, int icon, boolean ongoing, boolean customView) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_headup_incall_under_q);
        // The decline tap sends a broadcast with the action "in_call_notification_decline", which
        // a receiver must listen for. Request code 0 means every call reuses the same
        // PendingIntent slot.
        remoteViews.setOnClickPendingIntent(R.id.container_decline, PendingIntent.getBroadcast(context, 0, new Intent("in_call_notification_decline"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.desc, text);
        Notification.Builder builder = new Notification.Builder(context).setContentTitle(title).setContentText(text).setContentIntent(pendingIntent).setSmallIcon(icon);
        // In this path the notification is never ongoing, whatever ongoing says.
        builder.setOngoing(false);
        if (customView) {
            builder.setContent(remoteViews);
        }
        // build() exists from API 16. getNotification() is the older form used on earlier
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        }
        return builder.getNotification();
    }

    /**
     * The Q custom branch uses the view_headup_incall layout with PRIORITY_HIGH. The inner SDK
     * check repeats the caller's test, so the legacy fallback runs only if this method is reached
     * below Q.
     */
    private static Notification buildAndroidQNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon, boolean ongoing, boolean customView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (customView) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_headup_incall);
                remoteViews.setOnClickPendingIntent(R.id.container_decline, PendingIntent.getBroadcast(context, 0, new Intent("in_call_notification_decline"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setTextViewText(R.id.title, title);
                remoteViews.setTextViewText(R.id.desc, text);
                return new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setFullScreenIntent(pendingIntent, true)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setOngoing(ongoing)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(remoteViews)
                        .build();
            }
            // customView is forced to false here, so a Q device never gets the under-Q layout,
            // only the plain Oreo branch.
            return buildOreoNotificationWithBuilder(context, pendingIntent, channelId, title, text, icon, ongoing, false);
        }
        return buildNotificationWithBuilder(context, pendingIntent, title, text, icon, ongoing, customView);
    }

    /**
     * Called directly for API 26 to 28, and by the Q builder for notifications without a custom
     * view.
     */
    private static Notification buildOreoNotificationWithBuilder(Context context, PendingIntent pendingIntent, String channelId, String title, String text, int icon, boolean ongoing, boolean customView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The custom branch uses the under-Q layout with PRIORITY_DEFAULT. On API 26 and
            // later, the channel's importance rather than this priority decides how the
            // notification is shown.
            if (customView) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_headup_incall_under_q);
                remoteViews.setOnClickPendingIntent(R.id.container_decline, PendingIntent.getBroadcast(context, 0, new Intent("in_call_notification_decline"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setTextViewText(R.id.title, title);
                remoteViews.setTextViewText(R.id.desc, text);
                return new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setFullScreenIntent(pendingIntent, true)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setOngoing(ongoing)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(remoteViews)
                        .build();
            }
            // Without a custom view there is no full-screen intent and no call category. Tapping
            // fires pendingIntent, and auto-cancel then removes the notification.
            return new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build();
        }
        return buildNotificationWithBuilder(context, pendingIntent, title, text, icon, ongoing, customView);
    }

    /**
     * Builds a notification with the old constructor, using an empty ticker and the current time,
     * then sets title, text and intent through reflection.
     */
    private static Notification buildNotificationPreHoneycomb(Context context, PendingIntent pendingIntent, String title, String text, int icon, boolean ongoing) {
        Notification notification = new Notification(icon, "", System.currentTimeMillis());
        // setLatestEventInfo is no longer in the SDK, so it is called by reflection
        try {
            // Any reflection failure is swallowed, which leaves a notification carrying only the
            // icon, the empty ticker and the timestamp.
            notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class).invoke(notification, context, title, text, pendingIntent);
        } catch (Exception unused) {
        }
        return notification;
    }
}
