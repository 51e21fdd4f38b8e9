package com.quaririo.sip.service;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The SIP notifications of the app; the missed-call one (id 2003) is posted for calls missed.
 */
public class SipNotifications {
    public static final int MISSED_CALL_NOTIF_ID = 2003;

    private final NotificationManager notificationManager;

    public SipNotifications(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cancelMissedCalls() {
        notificationManager.cancel(MISSED_CALL_NOTIF_ID);
    }
}
