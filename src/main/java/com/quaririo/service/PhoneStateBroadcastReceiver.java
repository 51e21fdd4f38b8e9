package com.quaririo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the phone-state and outgoing-call broadcasts to PhoneStateJobIntentService. */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PhoneStateJobIntentService.enqueueWork(context, intent);
    }
}
