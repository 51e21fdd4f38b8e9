package com.quaririo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Key feedback for a dial pad: a DTMF tone and a short vibration per key, each only when the
 * user's system settings ask for it (dial-pad touch tones, haptic feedback). During a call
 * (inCall) the tone plays on the voice-call stream; otherwise on the DTMF stream, and not in
 * silent or vibrate mode. resume() reads the settings and prepares the tone generator (it may run
 * on a worker thread), pause() releases it.
 */
public class DialingFeedback {

    private static final String THIS_FILE = "DialingFeedback";

    private static final int TONE_LENGTH_MS = 150;
    private static final int TONE_RELATIVE_VOLUME = 80;
    private static final long VIBRATE_LENGTH_MS = 30;

    private final Context context;
    private final boolean inCall;
    private final Object toneLock = new Object();

    private ToneGenerator toneGenerator;
    private boolean dialPressTone;
    private boolean dialPressVibrate;
    private Vibrator vibrator;

    public DialingFeedback(Context context, boolean inCall) {
        this.context = context;
        this.inCall = inCall;
    }

    public void resume() {
        ContentResolver resolver = context.getContentResolver();
        dialPressTone = Settings.System.getInt(resolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        dialPressVibrate = Settings.System.getInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
        if (dialPressVibrate && vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        synchronized (toneLock) {
            if (dialPressTone && toneGenerator == null) {
                int stream = inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF;
                try {
                    toneGenerator = new ToneGenerator(stream, TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    Log.w(THIS_FILE, "Exception caught while creating local tone generator", e);
                    toneGenerator = null;
                }
            }
        }
    }

    public void pause() {
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    /**
     * Plays the key's tone (ToneGenerator.TONE_DTMF_0 to _9, _S for star (10), _P for pound (11))
     * and vibrates, as enabled.
     */
    public void giveFeedback(int tone) {
        hapticFeedback();

        if (!dialPressTone) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (!inCall && audioManager != null) {
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                return;
            }
        }
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.startTone(tone, TONE_LENGTH_MS);
            }
        }
    }

    public void hapticFeedback() {
        if (dialPressVibrate && vibrator != null) {
            vibrator.vibrate(VIBRATE_LENGTH_MS);
        }
    }
}
