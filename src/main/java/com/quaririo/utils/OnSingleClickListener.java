/*
 * Click listener that calls onSingleClick only when more than 700 ms of uptime have passed since
 * the previous tap.
 */
package com.quaririo.utils;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 700;
    private long mLastClickTime;

    public abstract void onSingleClick(View v);

    // Clicks within MIN_CLICK_INTERVAL of the previous click are ignored
    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;
        // The time is stored before the check, so ignored taps also restart the window: taps at
        // 1000, 1500 and 2100 ms forward only the first.
        mLastClickTime = currentClickTime;

        Log.i("OnSingleClickListener", "elapsedTime:" + elapsedTime+"");
        if(elapsedTime <= MIN_CLICK_INTERVAL) {
            return;
        }

        onSingleClick(v);
    }
}
