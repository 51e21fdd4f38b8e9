package com.quaririo.view.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Base class that picks a build method by SDK level; each subclass overrides the four hooks, and a
 * hook that is not overridden returns null.
 */
public abstract class NotificationWrapper {

    public Notification createNotification(Context context,
                                           PendingIntent pendingIntent,
                                           String channelId,
                                           String title,
                                           String text,
                                           int icon) {

        // Checks run from newest to oldest, so each device takes the first branch it qualifies
        // for.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return buildOverQNotificationWithBuilder(context, pendingIntent, channelId, title, text, icon);
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return buildOverOreoNotificationWithBuilder(context, pendingIntent, channelId, title, text, icon);
        }
        else if (isNotificationBuilderSupported()) {
            return buildNotificationWithBuilder(context, pendingIntent, title, text, icon);
        }
        else {
            return buildPreHoneyCombNotificationWithBuilder(context, pendingIntent, title, text, icon);
        }
    }

    /**
     * Returns true only on Honeycomb or later and only if the Builder class loads; any failure is
     * logged and treated as not supported.
     */
    private boolean isNotificationBuilderSupported() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                // nested classes are looked up by their binary name
                Class<?> type = Class.forName("android.app.Notification$Builder");

                // Class.forName either returns a class or throws, so reaching this line always
                // gives true.
                return type != null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Default returns null; callers must handle null when a subclass does not override this hook.
     */
    public Notification buildNotificationWithBuilder(Context context,
                                                     PendingIntent pendingIntent,
                                                     String title,
                                                     String text,
                                                     int icon) {
        return null;
    }

    public Notification buildPreHoneyCombNotificationWithBuilder(Context context,
                                                                 PendingIntent pendingIntent,
                                                                 String title,
                                                                 String text,
                                                                 int icon) {
        return null;
    }

    public Notification buildOverOreoNotificationWithBuilder(Context context,
                                                             PendingIntent pendingIntent,
                                                             String channelId,
                                                             String title,
                                                             String text,
                                                             int icon) {
        return null;
    }

    public Notification buildOverQNotificationWithBuilder(Context context,
                                                          PendingIntent pendingIntent,
                                                          String channelId,
                                                          String title,
                                                          String text,
                                                          int icon) {
        return null;
    }
}
