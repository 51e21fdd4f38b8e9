/*
 * Builds an activity PendingIntent that carries call-related extras. A caller creates
 * FullScreenIntentBuilder with an action string, chains setters and then calls build(context).
 * build runs the private constructor, whose init block turns the builder's values into Intent
 * flags and extras and wraps them with PendingIntent.getActivity. build also stores the result
 * back in the builder, so getFullScreenPendingIntent returns null until build has run.
 */
package com.quaririo.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

class BridgePendingIntentBuilder private constructor(builder: FullScreenIntentBuilder, context: Context) {

    val fullScreenPendingIntent: PendingIntent
    private val noDelay: Boolean
    private val extraPush: Boolean
    private val intentAction: String
    private val isSingleTopNewTask: Boolean
    private val isSingleTop: Boolean
    private val isClearTask: Boolean
    private val isNewTask: Boolean
    private val callNumber: String?
    private val cid:String?
    private val expiredTime:Long?

    class FullScreenIntentBuilder(val intentAction: String) {

        // noDelay and extraPush default to true and are always written as extras. The three flag
        // options default to off.
        var noDelay = true
        var extraPush = true
        var isSingleTop = false
        var isClearTask = false
        var isNewTask = false
        var isSingleTopTask = false
            private set
        // Set only by build; it stays null before that.
        var pendingIntent: PendingIntent? = null
        var callNumber: String? = null
        var cid:String? = null
        var expiredTime:Long? = null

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

        fun cid(cid: String?): FullScreenIntentBuilder {
            this.cid = cid
            return this
        }

        fun expiredTime(expiredTime: Long?): FullScreenIntentBuilder {
            this.expiredTime = expiredTime
            return this
        }


        // Each call makes a new instance and overwrites pendingIntent, so the getter returns the
        // most recent build.
        fun build(context: Context): BridgePendingIntentBuilder {
            val intentBuilder = BridgePendingIntentBuilder(this,context)
            pendingIntent = intentBuilder.fullScreenPendingIntent
            return intentBuilder
        }

        fun getFullScreenPendingIntent(): PendingIntent? {
            return pendingIntent
        }
    }

    /**
     * The fields are copied for the instance, but the Intent below reads straight from the
     * builder. Changing the builder after build does not change this PendingIntent.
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
        cid = builder.cid
        expiredTime = builder.expiredTime
        val intent = Intent(builder.intentAction)
        if (builder.isSingleTop)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (builder.isClearTask)
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect when NEW_TASK is also set, so isClearTask
            // alone changes nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (builder.isNewTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Null and empty numbers both leave the "dial_number" key absent rather than present and
        // blank. The same holds for "cid" below.
        if (builder.callNumber != null && builder.callNumber != "")
            intent.putExtra("dial_number", builder.callNumber)
        if (builder.cid != null && builder.cid != "")
            intent.putExtra("cid", builder.cid)
        if (builder.expiredTime != null)
            // The value goes in as a Long extra. When expiredTime is null the key is left out
            // entirely.
            intent.putExtra("expired_time", builder.expiredTime)
        intent.putExtra("NO_DELAY", builder.noDelay)
        intent.putExtra("push", builder.extraPush)
        // Request code 0 with FLAG_UPDATE_CURRENT means two builds with the same action match one
        // PendingIntent, because extras are ignored when matching. For example, a second build
        // with a different number replaces the first one's extras. FLAG_IMMUTABLE stops the
        // receiver from filling in the Intent.
        fullScreenPendingIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
