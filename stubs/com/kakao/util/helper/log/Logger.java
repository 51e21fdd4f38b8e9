/*
 * Stand-in for com.kakao.util.helper.log.Logger of Kakao's old Android SDK (v1, served by no
 * package registry): the SDK's log, written to the Android log.
 */
package com.kakao.util.helper.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "KakaoSDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
