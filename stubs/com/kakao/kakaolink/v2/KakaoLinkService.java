/*
 * Stand-in for com.kakao.kakaolink.v2.KakaoLinkService of Kakao's old Android SDK (v1, served by no
 * package registry). It contacts no network: sendDefault hands the message as text to KakaoTalk
 * (or, without KakaoTalk, to any app that shares text) through an ACTION_SEND Intent and reports
 * success, or reports a failure when no app takes it. Results come on the main looper.
 */
package com.kakao.kakaolink.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.message.template.TemplateParams;
import com.kakao.network.ApiErrorCode;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import java.util.Map;

public class KakaoLinkService {
    private static final String KAKAOTALK_PACKAGE = "com.kakao.talk";
    private static final KakaoLinkService INSTANCE = new KakaoLinkService();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static KakaoLinkService getInstance() {
        return INSTANCE;
    }

    public void sendDefault(Context context, TemplateParams templateParams, Map<String, String> serverCallbackArgs,
            final ResponseCallback<KakaoLinkResponse> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, templateParams.toText());
        if (context.getPackageManager().getLaunchIntentForPackage(KAKAOTALK_PACKAGE) != null) {
            intent.setPackage(KAKAOTALK_PACKAGE);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        final boolean handed = intent.resolveActivity(context.getPackageManager()) != null;
        if (handed) {
            context.startActivity(intent);
        }
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handed) {
                    callback.onSuccess(new KakaoLinkResponse());
                } else {
                    callback.onFailure(new ErrorResult(ApiErrorCode.CLIENT_ERROR_CODE, "no app can share the message"));
                }
            }
        });
    }
}
