/*
 * Stand-in for com.kakao.auth.ISessionCallback of Kakao's old Android SDK (v1, served by no package
 * registry): told when the login session opens or fails to open.
 */
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
    void onSessionOpened();

    void onSessionOpenFailed(KakaoException exception);
}
