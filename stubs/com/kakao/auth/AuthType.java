/*
 * Stand-in for com.kakao.auth.AuthType of Kakao's old Android SDK (v1, served by no package
 * registry): the ways a login may go (through KakaoTalk, a Kakao account page, or either).
 */
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK,
    KAKAO_ACCOUNT,
    KAKAO_LOGIN_ALL
}
