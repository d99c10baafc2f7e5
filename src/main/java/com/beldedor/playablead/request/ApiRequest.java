package com.beldedor.playablead.request;

import android.net.Uri;

import com.beldedor.analysis.util.HttpUtil;
import com.beldedor.playablead.net.Callbacks;
import com.beldedor.playablead.net.NetError;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One GET off the caller's thread: the params go in the query, and the success listener gets the
 * body text of an HTTP 200 answer; anything else reaches the error listener.
 */
public class ApiRequest {

    private static final ExecutorService worker = Executors.newCachedThreadPool();

    private Callbacks.SuccessListener ok;
    private Callbacks.ErrorListener error;
    private String url;
    private Map<String, String> params;

    ApiRequest(Callbacks.SuccessListener ok, Callbacks.ErrorListener error) {
        this.ok = ok;
        this.error = error;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void send() {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        final String target = builder.build().toString();
        final Callbacks.SuccessListener okListener = ok;
        final Callbacks.ErrorListener errorListener = error;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String body = HttpUtil.request(target, null);
                if (body != null) {
                    if (okListener != null) okListener.onSuccess(body);
                } else if (errorListener != null) {
                    errorListener.onError(new NetError(-1, "no answer from " + target));
                }
            }
        });
    }

    /** Lets go of the listeners; a request already sent still answers them. */
    public void release() {
        ok = null;
        error = null;
        params = null;
    }
}
