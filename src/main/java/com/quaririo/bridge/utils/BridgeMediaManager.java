package com.quaririo.bridge.utils;

import android.content.Context;
import android.media.AudioManager;

import com.quaririo.utils.DebugLog;

/**
 * Audio of a bridge call screen. startService() takes the audio for the incoming-call
 * announcement (it remembers the audio mode and speaker state and asks for the ring audio focus);
 * startRing()/stopRing() ring through a BridgeRinger; stopAnnoucing() ends the announcement (ring
 * off, focus given back); resetSettings() puts the remembered audio settings back; stopService()
 * lets go of the audio.
 */
public class BridgeMediaManager {

    /** What the audio can do for this call. */
    public static class MediaState {
        public final boolean canBluetoothSco;

        MediaState(boolean canBluetoothSco) {
            this.canBluetoothSco = canBluetoothSco;
        }
    }

    private final Context mContext;
    private final BridgeRinger mRinger;
    private AudioManager mAudioManager;

    private boolean mStarted = false;
    private boolean mHasFocus = false;
    private int mSavedMode;
    private boolean mSavedSpeakerphone;

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            DebugLog.d("BridgeMediaManager audio focus --> " + focusChange);
        }
    };

    public BridgeMediaManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mRinger = new BridgeRinger(mContext);
    }

    public void startService() {
        if (mStarted) {
            return;
        }
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerphone = mAudioManager.isSpeakerphoneOn();
        mHasFocus = mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        mStarted = true;
        DebugLog.d("BridgeMediaManager startService focus --> " + mHasFocus);
    }

    public MediaState getMediaState() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return new MediaState(audioManager.isBluetoothScoAvailableOffCall());
    }

    public void startRing() {
        mRinger.ring();
    }

    public void stopRing() {
        mRinger.stopRing();
    }

    public void stopAnnoucing() {
        mRinger.stopRing();
        if (mHasFocus && mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mFocusListener);
            mHasFocus = false;
        }
    }

    public void resetSettings() {
        if (!mStarted) {
            return;
        }
        mAudioManager.setMode(mSavedMode);
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphone);
    }

    public void stopService() {
        stopAnnoucing();
        mStarted = false;
        mAudioManager = null;
    }
}
