/*
 * Stand-in for com.kakao.util.exception.KakaoException of Kakao's old Android SDK (v1, served by
 * no package registry): the error a failed session opening reports.
 */
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
    public KakaoException(String message) {
        super(message);
    }
}
