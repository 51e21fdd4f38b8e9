/*
 * Stand-in for com.kakao.network.callback.ResponseCallback of Kakao's old Android SDK (v1, served
 * by no package registry): the outcome of a request, delivered on the main looper.
 */
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

public abstract class ResponseCallback<T> {
    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSuccess(T result);
}
