/*
 * An activity that, on Android S and later, registers a call-state listener with the telephony
 * service when it is created. Callbacks are delivered through the activity's main executor.
 */
package com.quaririo

import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity

class Test : AppCompatActivity() {

    // Resolved on first use: system services are not available before onCreate
    val telephonyManager: TelephonyManager by lazy {
        getSystemService(TELEPHONY_SERVICE) as TelephonyManager
    }

    private var callStateCallback: TelephonyCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // registerTelephonyCallback and TelephonyCallback only exist from API level S, so older
        // devices skip the registration entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) {
                    android.util.Log.d("Test", "onCallStateChanged: $state")
                }

            }
            callStateCallback = callback
            telephonyManager.registerTelephonyCallback(mainExecutor, callback)
        }
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callStateCallback?.let { telephonyManager.unregisterTelephonyCallback(it) }
            callStateCallback = null
        }
        super.onDestroy()
    }
}
