/*
 * Stand-in for com.kakao.usermgmt.response.MeV2Response of Kakao's old Android SDK (v1, served by
 * no package registry): the signed-in user's id, nickname and account.
 */
package com.kakao.usermgmt.response;

import com.kakao.usermgmt.response.model.UserAccount;

public class MeV2Response {
    private final long id;
    private final String nickname;
    private final UserAccount kakaoAccount;

    public MeV2Response(long id, String nickname, UserAccount kakaoAccount) {
        this.id = id;
        this.nickname = nickname;
        this.kakaoAccount = kakaoAccount;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public UserAccount getKakaoAccount() {
        return kakaoAccount;
    }
}
