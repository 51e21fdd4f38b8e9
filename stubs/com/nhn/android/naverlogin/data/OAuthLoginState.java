/*
 * Stand-in for com.nhn.android.naverlogin.data.OAuthLoginState of Naver's login SDK (4.x, served by
 * no package registry): whether the module is set up and holds a token.
 */
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    OK
}
