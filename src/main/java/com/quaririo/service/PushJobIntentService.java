/*
 * Runs incoming push intents through JobIntentService's work queue. enqueueWork queues intents
 * under one fixed job id, and onHandleWork, on a background thread, lights the screen with a wake
 * lock and hands each non-null intent to Fcm.handleReceive. The lock sits in a static field and a
 * helper thread releases it after ten seconds; the remaining callbacks only log.
 */
package com.quaririo.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.quaririo.utils.DebugLog;

public class PushJobIntentService extends JobIntentService {
    /**
     * Every enqueue for this class uses this one id, as JobIntentService requires.
     */
    static final int JOB_ID = 1000;
    private static final String THIS_FILE = "Dial070-JOB-SERVICE";
    private static PowerManager.WakeLock sCpuWakeLock = null;
    private static int id = 0;

    /**
     * Static entry point for receivers; the intent should already name this service as its
     * component.
     */
    static void enqueueWork(Context context, Intent work) {
        DebugLog.d("JS request Enqueueing --> " + context.getClass().getName());
        enqueueWork(context, PushJobIntentService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.d("JS Job execution start");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.d("onStartCommend --> " + intent.getAction());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.d("JS Executing work: " + intent);

        if (intent == null) {
            DebugLog.d("JS Job has no data --> extras is null");
        } else {
            DebugLog.d("JS Push Received: " + intent.getStringExtra("msg"));
            // The screen is woken before handling, so whatever the push triggers appears on a lit
            // screen.
            wakeup(PushJobIntentService.this);
            Fcm.handleReceive(PushJobIntentService.this, intent);
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.d("JS Job execution destroy");
        super.onDestroy();
    }

    static void acquireCpuWakeLock(Context caller) {
        DebugLog.d("caller --> " + caller.getClass().getSimpleName());
        PowerManager pm = (PowerManager) caller.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP with SCREEN_BRIGHT_WAKE_LOCK turns the screen on at acquire, and
        // ON_AFTER_RELEASE keeps it on briefly after release. The incremented counter gives each
        // lock its own tag, and each call replaces the static field with a new lock.
        sCpuWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "maaltalk:com.quaririo.service.DialJobIntentService." + (++id));
        sCpuWakeLock.acquire();
    }

    static void wakeup(Context caller) {
        DebugLog.d("caller --> " + caller.getClass().getSimpleName());
        PushJobIntentService.acquireCpuWakeLock(caller);

        // The local copy ties the release to this call's lock even if another call replaces
        // sCpuWakeLock in the meantime.
        final PowerManager.WakeLock _lock = sCpuWakeLock;

        // Release the wake lock after 10 seconds
        Thread thread = new Thread()
        {
            public void run()
            {
                if (sCpuWakeLock == null)
                    return;

                try {
                    // An interrupt ends the wait early but still reaches the release below.
                    Thread.sleep(10*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                _lock.release();
            }
        };

        thread.start();
    }
}
