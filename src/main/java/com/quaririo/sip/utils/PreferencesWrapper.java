package com.quaririo.sip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * The SIP and network settings, with their default values, kept in the default shared preferences.
 */
public class PreferencesWrapper {
    public static final String MEDIA_CODEC = "media_codec"; // "SILK" or "G729"
    public static final String KEEP_AWAKE_IN_CALL = "keep_awake_incall";
    public static final String HAS_ALREADY_SETUP_SERVICE = "has_already_setup_service";
    public static final String USE_MOBILE = "use_mobile"; // register over mobile data
    public static final String ECHO_CANCELLATION = "echo_cancellation";
    public static final String SND_MIC_LEVEL = "snd_mic_level"; // gain factor, 1.0 = 100%
    public static final String SND_SPEAKER_LEVEL = "snd_speaker_level";

    private static final HashMap<String, String> STRING_PREFS = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(MEDIA_CODEC, "SILK");
            put("data_roaming_compare", "");
        }
    };

    private static final HashMap<String, Boolean> BOOLEAN_PREFS = new HashMap<String, Boolean>() {
        private static final long serialVersionUID = 1L;
        {
            put(HAS_ALREADY_SETUP_SERVICE, false);
            put(KEEP_AWAKE_IN_CALL, false);
            put(USE_MOBILE, true);
            put("use_lte_mode", false);
            put(ECHO_CANCELLATION, true);
            put("data_roaming", false);
            put("use_favorite", true);
        }
    };

    private static final HashMap<String, Float> FLOAT_PREFS = new HashMap<String, Float>() {
        private static final long serialVersionUID = 1L;
        {
            put(SND_MIC_LEVEL, 1.0f);
            put(SND_SPEAKER_LEVEL, 1.0f);
            put("data_rx", 0.0f);
            put("data_tx", 0.0f);
        }
    };

    private final SharedPreferences mPrefs;

    public PreferencesWrapper(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setPreferenceStringValue(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public void setPreferenceFloatValue(String key, float value) {
        mPrefs.edit().putFloat(key, value).commit();
    }

    /** The stored value, else the key's default; null for a key without one. */
    public String getPreferenceStringValue(String key) {
        return mPrefs.getString(key, STRING_PREFS.get(key));
    }

    public boolean getPreferenceBooleanValue(String key) {
        Boolean def = BOOLEAN_PREFS.get(key);
        return mPrefs.getBoolean(key, def != null && def);
    }

    public float getPreferenceFloatValue(String key) {
        Float def = FLOAT_PREFS.get(key);
        return mPrefs.getFloat(key, def != null ? def : 0.0f);
    }

    public void resetAllDefaultValues() {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : STRING_PREFS.keySet()) {
            editor.putString(key, STRING_PREFS.get(key));
        }
        for (String key : BOOLEAN_PREFS.keySet()) {
            editor.putBoolean(key, BOOLEAN_PREFS.get(key));
        }
        for (String key : FLOAT_PREFS.keySet()) {
            editor.putFloat(key, FLOAT_PREFS.get(key));
        }
        editor.commit();
    }

    public boolean hasAlreadySetupService() {
        return getPreferenceBooleanValue(HAS_ALREADY_SETUP_SERVICE);
    }

    public String getMediaCodec() {
        return getPreferenceStringValue(MEDIA_CODEC);
    }

    public void setMediaCodec(String codec) {
        setPreferenceStringValue(MEDIA_CODEC, codec);
    }

    /** Keep the screen on during a call instead of letting the proximity sensor turn it off. */
    public boolean keepAwakeInCall() {
        return getPreferenceBooleanValue(KEEP_AWAKE_IN_CALL);
    }
}
