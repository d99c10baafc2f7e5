/*
 * The shared body of the stand-ins for the Vungle, PlayableAds, VK, Unity Ads, Mobvista and
 * IronSource interstitials: a load with an id succeeds (for the networks whose SDK is started
 * first, only once it is), one without fails with NO_ID; show reports shown, then dismissed.
 * Callbacks run on the main looper.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class StandInAd {

    public interface Listener {
        void onLoaded();

        void onFailed(int errorCode);

        void onShown();

        void onClicked();

        void onDismissed();
    }

    public static final int NO_ID = 1;
    public static final int SDK_NOT_STARTED = 2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String id;
    private final boolean sdkStarted;
    private Listener listener;
    private boolean loaded;

    protected StandInAd(String id, boolean sdkStarted) {
        this.id = id;
        this.sdkStarted = sdkStarted;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        main.post(() -> {
            int error = !sdkStarted ? SDK_NOT_STARTED : TextUtils.isEmpty(id) ? NO_ID : 0;
            loaded = error == 0;
            if (listener == null) return;
            if (loaded) listener.onLoaded();
            else listener.onFailed(error);
        });
    }

    public boolean isReady() {
        return loaded;
    }

    public void show() {
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.onShown();
            main.post(() -> {
                if (listener != null) listener.onDismissed();
            });
        });
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
