package com.quaririo.utils

import android.app.Activity
import android.view.WindowManager

/**
 * Window helpers for activities.
 */
object WindowUtils {

    /** Paints the status bar behind the activity in the given color. */
    fun setStatusBarColor(activity: Activity, color: Int) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }
}
