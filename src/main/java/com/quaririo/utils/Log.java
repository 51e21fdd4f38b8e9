package com.quaririo.utils;

/**
 * Log wrapper over android.util.Log that drops messages below the level set by setLogLevel
 * (stored as pref "log_level"). Levels: 0 nothing, 1 errors, 2 +warnings, 3 +info, 4 +debug,
 * 5 and above +verbose.
 */
public class Log {

    private static int logLevel = 1;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        if (logLevel >= 5) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (logLevel >= 4) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logLevel >= 3) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logLevel >= 2) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (logLevel >= 2) {
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (logLevel >= 1) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logLevel >= 1) {
            android.util.Log.e(tag, msg, tr);
        }
    }
}
