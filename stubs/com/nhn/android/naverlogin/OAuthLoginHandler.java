/*
 * Stand-in for com.nhn.android.naverlogin.OAuthLoginHandler of Naver's login SDK (4.x, served by no
 * package registry): told on the main looper whether the login succeeded.
 */
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {
    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
