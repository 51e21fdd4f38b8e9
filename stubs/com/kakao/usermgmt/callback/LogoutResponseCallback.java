/*
 * Stand-in for com.kakao.usermgmt.callback.LogoutResponseCallback of Kakao's old Android SDK (v1,
 * served by no package registry): told when a logout has completed.
 */
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
