/*
 * Forwards each broadcast it receives to PushJobIntentService: it tags the intent with "from" =
 * "PUSHY", points it at that service in this package and queues it as job work.
 */
package com.quaririo.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quaririo.utils.DebugLog;

public class PushyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.d("receiver got message --> " + context.getClass().getSimpleName());

        intent.putExtra("from", "PUSHY");

        ComponentName cn = new ComponentName(context.getPackageName(), PushJobIntentService.class.getName());
        // setComponent changes the received intent itself, so the queued work carries all of the
        // broadcast's extras.
        PushJobIntentService.enqueueWork(context, intent.setComponent(cn));
    }
}
