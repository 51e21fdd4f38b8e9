/*
 * An enum singleton tracking whether the media ringer and the bridge ringer are ringing. Each
 * state is a data object that its update method replaces.
 */
package com.quaririo.status

import com.quaririo.view.entitiy.BridgeRingerData
import com.quaririo.view.entitiy.MediaRingerData

enum class RingerStatus {
    INSTANCE;

    private lateinit var mediaRingerData: MediaRingerData
    private lateinit var bridgeRingerData:BridgeRingerData

    /**
     * Both ringers start as not ringing.
     */
    fun init() {
        mediaRingerData = MediaRingerData(false)
        bridgeRingerData = BridgeRingerData(false)
    }

    fun updateMediaRinger(ringerData: MediaRingerData) {
        mediaRingerData = ringerData
    }

    fun updateBridgeRinger(ringerData: BridgeRingerData) {
        bridgeRingerData = ringerData
    }

    /**
     * Before init or any update the field is unset, so this reports false without storing a
     * default, unlike the getters in CallStatus.
     */
    fun isMediaRingerIsRinging(): Boolean {
        if (!::mediaRingerData.isInitialized) {
            return false
        }

        return mediaRingerData.isRinging
    }
    
    fun isBridgeRingerIsRinging(): Boolean {
        if (!::bridgeRingerData.isInitialized) {
            return false
        }

        return bridgeRingerData.isRinging
    }
}
