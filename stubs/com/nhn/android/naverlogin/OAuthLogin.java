/*
 * Stand-in for com.nhn.android.naverlogin.OAuthLogin of Naver's login SDK (4.x, served by no
 * package registry). The login it stands for answers on this device and contacts no network:
 * startOauthLoginActivity completes by itself, on the main looper, and signs in the user that the
 * client id and the device's ANDROID_ID give (the same user every time on one device); without a
 * client id it fails. requestApi answers the profile API (getUserProfile.xml) for the token it
 * issued, from that same user. Tokens are kept in the module's own preferences until logout.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class OAuthLogin {
    private static final String STORE = "com.nhn.android.naverlogin.token";
    private static final String PROFILE_API = "/v1/nid/getUserProfile.xml";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private static OAuthLogin instance;

    private String clientId;
    private String clientName;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc = "";

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientName = clientName;
    }

    public void startOauthLoginActivity(final Activity activity, final OAuthLoginHandler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (clientId == null || clientId.length() == 0) {
                    setError(OAuthErrorCode.CLIENT_ERROR_NO_CLIENTID, "no client id: init() was not called with one");
                    handler.run(false);
                    return;
                }
                store(activity).edit()
                        .putString("access_token", UUID.randomUUID().toString())
                        .putString("refresh_token", UUID.randomUUID().toString())
                        .putLong("expires_at", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS)
                        .putString("token_type", "bearer")
                        .putString("user_id", userIdFor(activity))
                        .apply();
                setError(OAuthErrorCode.NONE, "");
                handler.run(true);
            }
        });
    }

    public String getAccessToken(Context context) {
        return store(context).getString("access_token", null);
    }

    public String getRefreshToken(Context context) {
        return store(context).getString("refresh_token", null);
    }

    public long getExpiresAt(Context context) {
        return store(context).getLong("expires_at", 0L);
    }

    public String getTokenType(Context context) {
        return store(context).getString("token_type", null);
    }

    public OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        return getAccessToken(context) == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public void logout(Context context) {
        store(context).edit().remove("access_token").remove("refresh_token").remove("expires_at").remove("token_type").apply();
    }

    /** Drops the token and the user; false when there was no token to delete. */
    public boolean logoutAndDeleteToken(Context context) {
        boolean hadToken = store(context).contains("user_id");
        store(context).edit().clear().apply();
        if (!hadToken) {
            setError(OAuthErrorCode.ERROR_NO_TOKEN, "no token to delete");
        }
        return hadToken;
    }

    /** The body the API gives for the token, or null (with the error set) when it cannot answer. */
    public String requestApi(Context context, String accessToken, String url) {
        String token = getAccessToken(context);
        if (token == null || !token.equals(accessToken)) {
            setError(OAuthErrorCode.ERROR_NO_TOKEN, "the access token is not valid");
            return null;
        }
        if (url == null || !url.endsWith(PROFILE_API)) {
            setError(OAuthErrorCode.NONE, "unsupported api: " + url);
            return null;
        }
        String id = store(context).getString("user_id", "");
        String nickname = "user" + id.substring(0, 4);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<data><result><resultcode>00</resultcode><message>success</message></result><response>"
                + "<id>" + id + "</id>"
                + "<nickname>" + nickname + "</nickname>"
                + "<name>" + nickname + "</name>"
                + "<enc_id>" + digest(id) + "</enc_id>"
                + "<client_id>" + clientId + "</client_id>"
                + "<client_name>" + clientName + "</client_name>"
                + "<token_type>" + getTokenType(context) + "</token_type>"
                + "<email>" + nickname + "@naver.invalid</email>"
                + "</response></data>";
    }

    private void setError(OAuthErrorCode code, String desc) {
        lastErrorCode = code;
        lastErrorDesc = desc;
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private String userIdFor(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return digest(clientId + ":" + deviceId).substring(0, 16);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
