/*
 * Registers the device with Pushy once and caches the token in static fields shared across the
 * process. Register starts a background registration only when no token is cached, and the
 * AtomicBoolean lets just one registration run at a time. Success sets mRegistrationID and
 * mRegistrationOK; failure makes onPostExecute fall back to Fcm.PushTokenRegister. Received
 * messages go straight to Fcm.handleReceive.
 */
package com.quaririo.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;

import me.pushy.sdk.Pushy;

public class PushyMQTT  {
    private static final String THIS_FILE = "Dial070-PUSHY";
    /**
     * This shared static state is written from a background thread and read elsewhere; the fields
     * are volatile so writes are visible across threads.
     */
    public static volatile boolean mRegistrationOK = false;
    public static volatile String mRegistrationID = null;

    /**
     * Context used by the background task; the latest Register call before a task starts supplies
     * it.
     */
    private static volatile Context mContext;
    private static final AtomicBoolean mRegistering = new AtomicBoolean(false);

    public static void init(){
    }

    private static class RegisterForPushNotificationsAsync extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {

                // Register the device for notifications
                mRegistrationID = Pushy.register(mContext);

                Log.d(THIS_FILE,"Pushy device token: " + mRegistrationID);

            }
            catch (Exception exc) {
                // Return exc to onPostExecute
                return exc;
            }

            // Reached only when register returned without throwing; on failure the token and this
            // flag keep their earlier values.
            mRegistrationOK = true;
            return null;
        }
        @Override
        protected void onPostExecute(Exception exc) {
            // Clearing the flag on the main thread lets a later Register start a new attempt, for
            // instance after a failure.
            mRegistering.set(false);
            // Failed?
            if (exc != null) {
                Fcm.PushTokenRegister(mContext);
            }
        }
    }

    public static boolean Register(Context context){

        DebugLog.d("Pushy Register --> " + context.getClass().getSimpleName());
        if(mRegistrationID == null){
            DebugLog.d("Pushy Register --> mRegistrationID is null.");
            mContext = context;

            // Start device registration routine in background thread
            if (mRegistering.compareAndSet(false, true)) {
                new RegisterForPushNotificationsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else{
            DebugLog.d("Pushy Register --> mRegistrationID is not null.");
            DebugLog.d("REG-ID CACHE --> " + mRegistrationID);
            // A cached token counts as registered without contacting the service again.
            mRegistrationOK = true;
        }

        // Always true; the outcome is read later through mRegistrationOK.
        return true;
    }

    public static void handleReceive(Context context, Intent intent){
        Log.i(THIS_FILE, "handleReceive");
        Fcm.handleReceive(context, intent);
    }
}
