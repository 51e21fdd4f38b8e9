/*
 * Tracks in static, process-wide fields whether the SIM is ready. On each SIM_STATE_CHANGED
 * broadcast it reads the current SIM state: SIM_STATE_READY marks it valid and snapshots the
 * mobile received and sent byte counters, while any other state marks it invalid and keeps the
 * last snapshot. Static getters expose the three values.
 */
package com.quaririo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;

public class SimStateReceive extends BroadcastReceiver {

    private static final String THIS_FILE = "SIM STATE";
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private static final int SIM_VALID = 0;
    private static final int SIM_INVALID = 1;
    /**
     * Starts invalid until a broadcast reports ready, and returns to that after a process restart.
     */
    private static int simState = SIM_INVALID;
    private static float mRx = 0.0f, mTx = 0.0f;

    public static int getSimState() {
        return simState;
    }
    public static float getRx() {
        return mRx;
    }
    public static float getTx() {
        return mTx;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        // Other actions delivered to this receiver are ignored.
        if (strAction.equals(ACTION_SIM_STATE_CHANGED)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = telephonyManager.getSimState();
            DebugLog.d("SIM state change received --> " + state);
            Log.d(THIS_FILE, "USIM STATE : " + state);
            switch (state) {
                case TelephonyManager.SIM_STATE_READY:  // USIM 활성화
                    simState = SIM_VALID;
                    // The counters are totals since boot, stored as float; TrafficStats returns
                    // UNSUPPORTED (-1) on devices that cannot report them.
                    mRx = (float)TrafficStats.getMobileRxBytes();
                    mTx = (float)TrafficStats.getMobileTxBytes();
                    break;
                // Every non-ready state, such as absent, locked or still loading, counts as
                // invalid.
                default:                                // USIM 비활성화 및 read 중일 때
                    simState = SIM_INVALID;
                    break;
            }
        }
    }
}
