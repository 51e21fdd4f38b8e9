package com.quaririo.oauth;

import android.app.Activity;
import android.content.Context;

import com.kakao.auth.AuthType;
import com.kakao.auth.Session;

/**
 * Starts the Kakao login for the current session from the given activity. The outcome reaches the
 * session callbacks the caller has added (onSessionOpened / onSessionOpenFailed).
 */
public class KakaoLoginControl {

    private final Context mContext;

    public KakaoLoginControl(Context context) {
        mContext = context;
    }

    public void call() {
        Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, (Activity) mContext);
    }
}
