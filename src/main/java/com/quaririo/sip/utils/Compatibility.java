package com.quaririo.sip.utils;

import android.os.Build;

public class Compatibility {
    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /** True when the device runs at least the given API level. */
    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
