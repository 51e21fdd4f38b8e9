/*
 * Stand-in for com.kakao.usermgmt.callback.MeV2ResponseCallback of Kakao's old Android SDK (v1,
 * served by no package registry): the answer to UserManagement.me, or a closed session.
 */
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

public abstract class MeV2ResponseCallback extends ResponseCallback<MeV2Response> {
    public abstract void onSessionClosed(ErrorResult errorResult);
}
