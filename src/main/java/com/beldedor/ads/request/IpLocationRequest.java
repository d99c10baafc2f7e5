package com.beldedor.ads.request;

import com.beldedor.ads.request.callback.Callback;
import com.beldedor.ads.tool.Helper;
import com.beldedor.analysis.util.HttpUtil;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Asks the IP-location service for the device's country: {"country":"CN"}. Anything but CN is
 * foreign. The callback runs on the main thread.
 */
public class IpLocationRequest {

    static final String URL = "http://ip-location.example/json";

    public static void checkIpForeign(final Callback<Boolean> callback) {
        Helper.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                String answer = HttpUtil.request(URL, null);
                try {
                    if (answer == null) throw new IOException("no answer from " + URL);
                    final boolean foreign = !"CN".equalsIgnoreCase(new JSONObject(answer).getString("country"));
                    Helper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(foreign);
                        }
                    });
                } catch (final Exception e) {
                    Helper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(e);
                        }
                    });
                }
            }
        });
    }
}
