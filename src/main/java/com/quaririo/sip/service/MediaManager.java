package com.quaririo.sip.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.utils.Compatibility;
import com.quaririo.status.RingerStatus;
import com.quaririo.utils.Log;
import com.quaririo.view.entitiy.MediaRingerData;

/**
 * The audio side of calls: the ringing of incoming calls, the audio mode during calls, and the
 * microphone/speaker/Bluetooth state the in-call controls show (sent as MEDIA_CHANGED).
 */
public class MediaManager {
    private static final String THIS_FILE = "MediaManager";
    private static final long[] VIBRATE_PATTERN = { 0, 1000, 1000 };

    private final Context context;
    private final AudioManager audioManager;
    private Ringtone ringtone;
    private Vibrator vibrator;
    private boolean ringing;
    private boolean audioInCall;
    private int savedAudioMode;

    public MediaManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Rings as the ringer mode allows: ringtone and vibration, vibration only, or nothing. */
    public synchronized void startRing() {
        if (ringing) {
            return;
        }
        int mode = audioManager.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        ringing = true;
        RingerStatus.INSTANCE.updateMediaRinger(new MediaRingerData(true));
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_PATTERN, 1);
        }
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                ringtone = RingtoneManager.getRingtone(context,
                        RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
                if (ringtone != null) {
                    if (Compatibility.isCompatible(28)) {
                        ringtone.setLooping(true);
                    }
                    ringtone.play();
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "cannot play the ringtone", e);
            }
        }
    }

    public synchronized void stopRing() {
        if (!ringing) {
            return;
        }
        ringing = false;
        RingerStatus.INSTANCE.updateMediaRinger(new MediaRingerData(false));
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    public synchronized boolean isRinging() {
        return ringing;
    }

    /** Switches the audio to communication mode while calls are up. */
    public synchronized void setAudioInCall() {
        if (audioInCall) {
            return;
        }
        audioInCall = true;
        savedAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /** Gives the audio back as it was once the last call is over. */
    public synchronized void unsetAudioInCall() {
        if (!audioInCall) {
            return;
        }
        audioInCall = false;
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(savedAudioMode);
        broadcastMediaChanged();
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        broadcastMediaChanged();
    }

    public void setMicrophoneMute(boolean on) {
        audioManager.setMicrophoneMute(on);
        broadcastMediaChanged();
    }

    /** Volume keys: lowering silences a ringing incoming call, otherwise the call (or ring) volume moves. */
    public void adjustVolume(SipCallSession call, int direction, int flags) {
        if (isRinging() && direction == AudioManager.ADJUST_LOWER && (call == null || call.isIncoming())) {
            stopRing();
            return;
        }
        int stream = audioInCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
        audioManager.adjustStreamVolume(stream, direction, flags);
    }

    public MediaState getMediaState() {
        MediaState state = new MediaState();
        state.isMicrophoneMute = audioManager.isMicrophoneMute();
        state.isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        state.isBluetoothScoOn = audioManager.isBluetoothScoOn();
        state.canBluetoothSco = audioManager.isBluetoothScoAvailableOffCall();
        return state;
    }

    private void broadcastMediaChanged() {
        Intent intent = new Intent(SipService.ACTION_SIP_MEDIA_CHANGED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static class MediaState {
        public boolean isMicrophoneMute;
        public boolean isSpeakerphoneOn;
        public boolean isBluetoothScoOn;
        public boolean canBluetoothSco;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MediaState)) {
                return false;
            }
            MediaState other = (MediaState) o;
            return isMicrophoneMute == other.isMicrophoneMute && isSpeakerphoneOn == other.isSpeakerphoneOn
                    && isBluetoothScoOn == other.isBluetoothScoOn && canBluetoothSco == other.canBluetoothSco;
        }

        @Override
        public int hashCode() {
            return (isMicrophoneMute ? 1 : 0) | (isSpeakerphoneOn ? 2 : 0) | (isBluetoothScoOn ? 4 : 0)
                    | (canBluetoothSco ? 8 : 0);
        }
    }
}
