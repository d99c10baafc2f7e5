package com.beldedor.analysis.user;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.beldedor.analysis.controller.AnalysisController;
import com.beldedor.analysis.network.NetworkCallback;
import com.beldedor.analysis.network.NetworkMonitor;
import com.beldedor.analysis.upload.UploadUrls;
import com.beldedor.analysis.util.HttpUtil;
import com.beldedor.analysis.util.prefs.PrefsUtil;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Registers the device at the register URL and hands the user id it answers to the controller.
 */
public class UserIdFetcher implements NetworkCallback {

    /**
     * POSTs deviceId=... on the controller's thread; the answer is {"userId":"..."}.
     */
    public void requestUserId() {
        final AnalysisController controller = AnalysisController.getInstance();
        controller.getHandler().post(new Runnable() {
            @Override
            public void run() {
                String answer = HttpUtil.request(UploadUrls.getRegisterUrl(), "deviceId=" + getDeviceId(controller.getContext()));
                try {
                    if (answer != null) {
                        controller.setUserId(new JSONObject(answer).optString("userId"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks again whenever the network comes back while no user id is known.
     */
    public void start() {
        NetworkMonitor.getInstance().addCallback(this);
    }

    @Override
    public void onConnectivityChanged(boolean connected, boolean wifi) {
        if (connected && TextUtils.isEmpty(AnalysisController.getInstance().getState().userId)) {
            requestUserId();
        }
    }

    /**
     * ANDROID_ID, or a random id kept in the prefs where the device has none.
     */
    private static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = PrefsUtil.getString("deviceId");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                PrefsUtil.putString("deviceId", id);
            }
        }
        return id;
    }
}
