/*
 * Stand-in for com.kakao.usermgmt.UserManagement of Kakao's old Android SDK (v1, served by no
 * package registry). It answers on this device, on the main looper, and contacts no network: me()
 * gives the user of the open Session (id from Session, nickname and, when "kakao_account.email" is
 * asked for, an address on the reserved .invalid domain, both made from that id) or reports the
 * session closed; requestLogout() closes the session.
 */
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ApiErrorCode;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.UserAccount;

import java.util.List;

public class UserManagement {
    private static final UserManagement INSTANCE = new UserManagement();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static UserManagement getInstance() {
        return INSTANCE;
    }

    public void me(final List<String> propertyKeys, final MeV2ResponseCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getCurrentSession();
                if (!session.isOpened()) {
                    callback.onSessionClosed(new ErrorResult(ApiErrorCode.INVALID_TOKEN_CODE, "session is closed"));
                    return;
                }
                long id = session.getUserId();
                String email = null;
                if (propertyKeys != null && propertyKeys.contains("kakao_account.email")) {
                    email = "user" + id + "@kakao.invalid";
                }
                callback.onSuccess(new MeV2Response(id, "user" + (id % 10000), new UserAccount(email)));
            }
        });
    }

    public void requestLogout(final LogoutResponseCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Session.getCurrentSession().close();
                callback.onCompleteLogout();
            }
        });
    }
}
