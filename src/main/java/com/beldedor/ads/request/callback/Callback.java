package com.beldedor.ads.request.callback;

public interface Callback<T> {

    void onSuccess(T result);

    void onFailed(Exception e);
}
