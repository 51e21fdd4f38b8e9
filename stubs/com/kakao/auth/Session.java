/*
 * Stand-in for com.kakao.auth.Session of Kakao's old Android SDK (v1, served by no package
 * registry). The login it stands for answers on this device and contacts no network: open()
 * completes by itself, on the main looper as the SDK's callbacks come, and opens the session for
 * the user the app key and the device's ANDROID_ID give (the same user every time on one device);
 * without an app key in the manifest the opening fails. The session stays stored until close().
 */
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.kakao.util.exception.KakaoException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    private static final String STORE = "com.kakao.auth.session";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_USER_ID = "user_id";

    private static Session currentSession;

    private final Context context;
    private final SharedPreferences store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ISessionCallback> callbacks = new CopyOnWriteArrayList<ISessionCallback>();

    private Session(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.store = this.context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static synchronized Session getCurrentSession() {
        if (currentSession == null) {
            currentSession = new Session(KakaoSDK.getApplicationContext());
        }
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    /** Opens the session from the stored token without any login; false when there is none. */
    public boolean checkAndImplicitOpen() {
        if (!isOpened()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ISessionCallback callback : callbacks) {
                    callback.onSessionOpened();
                }
            }
        });
        return true;
    }

    /** Logs in and tells the callbacks the outcome. */
    public void open(AuthType authType, Activity callerActivity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String appKey = KakaoSDK.getAppKey();
                if (appKey == null || appKey.length() == 0) {
                    KakaoException exception = new KakaoException("no app key in meta-data " + KakaoSDK.APP_KEY_META_DATA);
                    for (ISessionCallback callback : callbacks) {
                        callback.onSessionOpenFailed(exception);
                    }
                    return;
                }
                store.edit()
                        .putString(KEY_ACCESS_TOKEN, UUID.randomUUID().toString())
                        .putLong(KEY_USER_ID, userIdFor(appKey))
                        .apply();
                for (ISessionCallback callback : callbacks) {
                    callback.onSessionOpened();
                }
            }
        });
    }

    /** The login of this stand-in needs no activity result, so none is ever consumed here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return store.getString(KEY_ACCESS_TOKEN, null) != null;
    }

    public void close() {
        store.edit().clear().apply();
    }

    /** The id of the signed-in user (0 when the session is closed). */
    public long getUserId() {
        return store.getLong(KEY_USER_ID, 0L);
    }

    private long userIdFor(String appKey) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((appKey + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            // a positive id of at most 10 digits, like the ids the service hands out
            return new BigInteger(1, digest).mod(BigInteger.valueOf(9000000000L)).longValue() + 1000000000L;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
