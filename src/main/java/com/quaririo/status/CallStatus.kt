/*
 * An enum singleton keeping the latest call action, call data, native call status and push call
 * number, each replaced whole by its update method. Every getter first fills its field with a zero
 * or empty default if it is still unset, so reads never depend on init having run. Only
 * setNativeStatus changes an existing object in place instead of replacing it.
 */
package com.quaririo.status

import com.quaririo.view.entitiy.CallActionData
import com.quaririo.view.entitiy.CallData
import com.quaririo.view.entitiy.NativeCallData

enum class CallStatus {
    INSTANCE;

    private lateinit var mCallActionData: CallActionData
    private lateinit var mCallData: CallData
    private lateinit var mNativeCallData: NativeCallData
    private lateinit var mCallPushCallNumber: String

    /**
     * Resets everything to defaults: action 0, call id 0, status 0, empty call number, native
     * status 0 and empty push number.
     */
    fun init() {
        mCallActionData = CallActionData(0)
        mCallData = CallData(0, 0, "")
        mNativeCallData = NativeCallData(0)
        mCallPushCallNumber = ""
    }

    fun updateCallAction(callActionData: CallActionData) {
        mCallActionData = callActionData
    }

    fun updatePushCallNumber(number: String) {
        mCallPushCallNumber = number
    }

    fun update(callData: CallData) {
        mCallData = callData
    }

    fun updateNativeStatus(nativeCallData: NativeCallData) {
        mNativeCallData = nativeCallData
    }

    fun getCallAction(): Int {
        if (!::mCallActionData.isInitialized) {
            mCallActionData = CallActionData(0)
        }

        return mCallActionData.actionStatus
    }

    fun getPushCallNumber(): String {
        if (!::mCallPushCallNumber.isInitialized) {
            mCallPushCallNumber = ""
        }

        return mCallPushCallNumber
    }

    /**
     * The three call getters share one CallData, so whichever runs first on an unset field creates
     * it with id 0, status 0 and number "".
     */
    fun getCurrentCallId(): Int {
        if (!::mCallData.isInitialized) {
            mCallData = CallData(0, 0, "")
        }

        return mCallData.callId
    }

    fun getCurrentStatus(): Int {
        if (!::mCallData.isInitialized) {
            mCallData = CallData(0, 0, "")
        }

        return mCallData.callStatus
    }

    fun getCurrentCallNumber(): String {
        if (!::mCallData.isInitialized) {
            mCallData = CallData(0, 0, "")
        }

        return mCallData.callNumber
    }

    fun getNativeStatus(): Int {
        if (!::mNativeCallData.isInitialized) {
            mNativeCallData = NativeCallData(0)
        }

        return mNativeCallData.status
    }

    /**
     * This needs mNativeCallData to be set by init, updateNativeStatus or getNativeStatus first.
     * Because updateNativeStatus stores the caller's object itself, the caller's NativeCallData
     * changes too.
     */
    fun setNativeStatus(status: Int) {
        mNativeCallData.status = status
    }

}
