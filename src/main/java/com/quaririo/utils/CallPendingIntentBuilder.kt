/*
 * Builds an activity PendingIntent for a call screen. Setters on FullScreenIntentBuilder collect
 * an action, flags and a number. build(context) runs the init block, which turns them into an
 * Intent and wraps it with PendingIntent.getActivity, then caches the result in the builder for
 * getFullScreenPendingIntent. This version sends the number under "call_number" and has no cid or
 * expiry extras.
 */
package com.quaririo.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

class CallPendingIntentBuilder private constructor(builder: FullScreenIntentBuilder, context: Context) {
    private val noDelay: Boolean
    private val extraPush: Boolean
    private val intentAction: String
    private val isSingleTopNewTask: Boolean
    private val isSingleTop: Boolean
    private val isClearTask: Boolean
    private val isNewTask: Boolean
    private val callNumber: String?
    val fullScreenPendingIntent: PendingIntent

    class FullScreenIntentBuilder(val intentAction: String) {
        var noDelay = true
        var extraPush = true
        var isSingleTop = false
        var isClearTask = false
        var isNewTask = false
        var isSingleTopTask = false
            private set
        /**
         * Stays null until build assigns it.
         */
        var pendingIntent: PendingIntent? = null
        var callNumber: String? = null
        fun noDelay(noDelay: Boolean): FullScreenIntentBuilder {
            this.noDelay = noDelay
            return this
        }

        fun isSingleTop(isSingleTop: Boolean): FullScreenIntentBuilder {
            this.isSingleTop = isSingleTop
            return this
        }

        fun isClearTask(isClearTask: Boolean): FullScreenIntentBuilder {
            this.isClearTask = isClearTask
            return this
        }

        fun isNewTask(isNewTask: Boolean): FullScreenIntentBuilder {
            this.isNewTask = isNewTask
            return this
        }

        fun extraPush(extraPush: Boolean): FullScreenIntentBuilder {
            this.extraPush = extraPush
            return this
        }

        fun callNumber(callNumber: String?): FullScreenIntentBuilder {
            this.callNumber = callNumber
            return this
        }

        /**
         * The latest build wins: pendingIntent is overwritten on every call.
         */
        fun build(context: Context): CallPendingIntentBuilder {
            val intentBuilder = CallPendingIntentBuilder(this, context)
            pendingIntent = intentBuilder.fullScreenPendingIntent
            return intentBuilder
        }

        fun getFullScreenPendingIntent(): PendingIntent? {
            return pendingIntent
        }

    }

    /**
     * The Intent reads the builder directly, so the copied fields do not feed into it.
     */
    init {
        noDelay = builder.noDelay
        extraPush = builder.extraPush
        intentAction = builder.intentAction
        isSingleTopNewTask = builder.isSingleTopTask
        isSingleTop = builder.isSingleTop
        isClearTask = builder.isClearTask
        isNewTask = builder.isNewTask
        callNumber = builder.callNumber
        val intent = Intent(builder.intentAction)
        if (builder.isSingleTop) intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Clearing the task only has an effect together with isNewTask.
        if (builder.isClearTask) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (builder.isNewTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A null or empty number omits the extra instead of sending a blank one.
        if (builder.callNumber != null && builder.callNumber != "") intent.putExtra("call_number",
            builder.callNumber)
        intent.putExtra("NO_DELAY", builder.noDelay)
        intent.putExtra("push", builder.extraPush)
        // All builds with the same action share request code 0, so FLAG_UPDATE_CURRENT lets the
        // newest extras replace earlier ones on the matching PendingIntent.
        fullScreenPendingIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
