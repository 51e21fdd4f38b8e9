package com.quaririo.oauth;

import android.content.Context;

import com.quaririo.App;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.KakaoAdapter;

/**
 * The app's configuration for the Kakao SDK (App.onCreate passes it to KakaoSDK.init): the SDK runs
 * in the application context.
 */
public class KakaoSDKAdapter extends KakaoAdapter {

    @Override
    public IApplicationConfig getApplicationConfig() {
        return new IApplicationConfig() {
            @Override
            public Context getApplicationContext() {
                return App.getGlobalApplicationContext();
            }
        };
    }
}
