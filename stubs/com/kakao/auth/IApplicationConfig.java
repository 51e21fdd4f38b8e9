/*
 * Stand-in for com.kakao.auth.IApplicationConfig of Kakao's old Android SDK (v1, served by no
 * package registry): tells the SDK which application context it runs in.
 */
package com.kakao.auth;

import android.content.Context;

public interface IApplicationConfig {
    Context getApplicationContext();
}
