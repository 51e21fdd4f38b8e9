/*
 * Stand-in for com.kakao.kakaolink.v2.KakaoLinkResponse of Kakao's old Android SDK (v1, served by
 * no package registry): the result of a sent link.
 */
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
