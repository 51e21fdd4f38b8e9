/*
 * Stand-in for com.kakao.auth.KakaoAdapter of Kakao's old Android SDK (v1, served by no package
 * registry): the app's configuration handed to KakaoSDK.init.
 */
package com.kakao.auth;

public abstract class KakaoAdapter {
    public abstract IApplicationConfig getApplicationConfig();
}
