package com.quaririo.utils;

/**
 * Tag-less trace lines for debugging, written under the tag "DebugLog" through Log, so they follow
 * the log level (d needs level 4, e level 1).
 */
public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
