package com.beldedor.playablead.business.recommend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beldedor.playablead.business.ContextHolder;
import com.beldedor.playablead.business.recommend.models.AdResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recommender's start: creates the engine for an affkey, which loads the ads config and
 * their resources, and answers ad requests on the main thread.
 */
public class PlayableAdRecommender {

    /** Hears the answer to requestAd, on the main thread. */
    public interface Listener {
        void onLoaded(AdResult result);

        void onFailed(AdResult result);
    }

    private final PlayableRecommendedAdEngine engine;
    /** The listener of each user's waiting request; the engine keys its requests by user id. */
    private final Map<String, Listener> listeners = new ConcurrentHashMap<>();

    public PlayableAdRecommender(Context context, String affkey) {
        ContextHolder.setContext(context);
        engine = new PlayableRecommendedAdEngine(affkey, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AdResult result = (AdResult) msg.obj;
                Listener listener = listeners.remove(result.userId);
                if (listener == null) return;
                if (msg.what == 1) listener.onLoaded(result);
                else listener.onFailed(result);
            }
        });
    }

    /**
     * Asks for an ad of adType (3 or 4) for the user: 3 takes the ads of config type 1, 4 those of
     * type 2, and ads of type 3 serve both. With a listener, a request that no ready ad can answer
     * waits until one is ready or the retries are spent.
     */
    public void requestAd(String userId, int adType, Listener listener) {
        if (listener != null) listeners.put(userId, listener);
        engine.requestAd(userId, adType, listener != null);
    }

    public boolean hasAvailableAd(int adType) {
        return engine.hasAvailableAd(adType);
    }

    /** Counts one play of the ad towards its maxPlayTimes. */
    public void recordPlay(String playableId) {
        engine.recordPlay(playableId);
    }

    public void release() {
        engine.stop();
    }
}
