/*
 * Stand-in for com.kakao.auth.KakaoSDK of Kakao's old Android SDK (v1, served by no package
 * registry). init keeps the adapter; the app key is read, as the SDK does, from the application's
 * meta-data com.kakao.sdk.AppKey.
 */
package com.kakao.auth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class KakaoSDK {
    public static final String APP_KEY_META_DATA = "com.kakao.sdk.AppKey";

    private static KakaoAdapter adapter;

    public static void init(KakaoAdapter kakaoAdapter) {
        if (kakaoAdapter == null) {
            throw new IllegalArgumentException("KakaoAdapter is null");
        }
        adapter = kakaoAdapter;
    }

    public static KakaoAdapter getAdapter() {
        if (adapter == null) {
            throw new IllegalStateException("KakaoSDK.init() has not been called");
        }
        return adapter;
    }

    static Context getApplicationContext() {
        return getAdapter().getApplicationConfig().getApplicationContext();
    }

    /** The app key from the manifest meta-data, or null when the app declares none. */
    static String getAppKey() {
        Context context = getApplicationContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            Object key = info.metaData.get(APP_KEY_META_DATA);
            return key == null ? null : key.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
