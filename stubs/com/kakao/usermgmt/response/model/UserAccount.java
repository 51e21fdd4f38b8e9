/*
 * Stand-in for com.kakao.usermgmt.response.model.UserAccount of Kakao's old Android SDK (v1, served
 * by no package registry): the account details; the email is null when it was not asked for.
 */
package com.kakao.usermgmt.response.model;

public class UserAccount {
    private final String email;

    public UserAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
