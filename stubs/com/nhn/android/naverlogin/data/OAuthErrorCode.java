/*
 * Stand-in for com.nhn.android.naverlogin.data.OAuthErrorCode of Naver's login SDK (4.x, served by
 * no package registry): the last error of the login module, with its code text.
 */
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE("none"),
    CLIENT_USER_CANCEL("user_cancel"),
    CLIENT_ERROR_NO_CLIENTID("no_client_id"),
    ERROR_NO_TOKEN("no_token");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
