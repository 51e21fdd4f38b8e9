/*
 * Stand-in for com.kakao.network.ApiErrorCode of Kakao's old Android SDK (v1, served by no package
 * registry): the error codes a request reports.
 */
package com.kakao.network;

public class ApiErrorCode {
    public static final int CLIENT_ERROR_CODE = -777;
    public static final int INVALID_TOKEN_CODE = -401;
}
