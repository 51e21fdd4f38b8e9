package com.quaririo.bridge.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import com.quaririo.status.RingerStatus;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;
import com.quaririo.view.entitiy.BridgeRingerData;

/**
 * Rings for an incoming bridge call: the ringtone the user chose in the settings (pref
 * ringtone_uri, else the phone's default) and vibration, as far as the phone's ringer mode allows.
 * Whether the bridge is ringing is kept in RingerStatus, so every instance sees the same state.
 */
public class BridgeRinger {

    private static final long[] VIBRATE_PATTERN = { 0, 1000, 1000 };

    // one ringtone and vibrator for the process: a second instance stops what the first started
    private static Ringtone sRingtone;
    private static Vibrator sVibrator;

    private final Context mContext;

    public BridgeRinger(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean isRinging() {
        return RingerStatus.INSTANCE.isBridgeRingerIsRinging();
    }

    public void ring() {
        synchronized (BridgeRinger.class) {
            if (isRinging()) {
                return;
            }
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            DebugLog.d("BridgeRinger ring() ringerMode --> " + ringerMode);

            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                sVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (sVibrator != null && sVibrator.hasVibrator()) {
                    sVibrator.vibrate(VIBRATE_PATTERN, 1);
                }
            }
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                sRingtone = RingtoneManager.getRingtone(mContext, getRingtoneUri());
                if (sRingtone != null) {
                    sRingtone.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        sRingtone.setLooping(true);
                    }
                    sRingtone.play();
                }
            }
            RingerStatus.INSTANCE.updateBridgeRinger(new BridgeRingerData(true));
        }
    }

    public void stopRing() {
        synchronized (BridgeRinger.class) {
            if (sRingtone != null) {
                sRingtone.stop();
                sRingtone = null;
            }
            if (sVibrator != null) {
                sVibrator.cancel();
                sVibrator = null;
            }
            RingerStatus.INSTANCE.updateBridgeRinger(new BridgeRingerData(false));
        }
    }

    private Uri getRingtoneUri() {
        String uri = new AppPrefs(mContext).getPreferenceStringValue(AppPrefs.RINGTONE_URI);
        if (uri != null && uri.length() > 0) {
            return Uri.parse(uri);
        }
        return Settings.System.DEFAULT_RINGTONE_URI;
    }
}
