/*
 * Schedules playable recommended ads for one affkey on a dedicated HandlerThread, where public
 * calls and network callbacks post messages that EngineHandler routes to the engine's handler
 * methods, one at a time. Startup reads the cached ads config, or fetches it when the cache is
 * missing, unparseable or older than its expiry, and then downloads each ad's own config file and
 * resource package into the SDK directories. Ad requests are answered from ads whose config and
 * resource are both on disk, picked at random by weight, and the caller's Handler gets message 1
 * on success or 2 on failure. Requests that can't be served yet wait in pendingRequests, keyed by
 * user id, and are checked again after each download and on a 200 ms retry loop, until an ad is
 * ready or more than five retries have passed with nothing still loading.
 */
package com.beldedor.playablead.business.recommend;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.analysis.config.EventLogger;
import com.beldedor.playablead.business.ConfigParser;
import com.beldedor.playablead.business.ContextHolder;
import com.beldedor.playablead.business.RequestParams;
import com.beldedor.playablead.business.ResourceManager;
import com.beldedor.playablead.business.SdkConfig;
import com.beldedor.playablead.business.recommend.models.AdRequest;
import com.beldedor.playablead.business.recommend.models.AdResult;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAd;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAdsConfig;
import com.beldedor.playablead.business.report.EventReporter;
import com.beldedor.playablead.business.report.Logger;
import com.beldedor.playablead.net.Callbacks;
import com.beldedor.playablead.net.NetError;
import com.beldedor.playablead.net.ResourceFile;
import com.beldedor.playablead.request.ApiRequest;
import com.beldedor.playablead.request.ApiRequestFactory;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.util.FileUtils;
import com.beldedor.playablead.util.TextEncoder;
import com.sm.avid.decode.AvidDecode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告调度引擎
 */
final class PlayableRecommendedAdEngine {

    /**
     * Message codes for EngineHandler; each maps to exactly one engine method in handleMessage, so
     * adding a code means adding a case there.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_RELEASE = 2;
    private static final int MSG_CONFIG_END = 3;
    private static final int MSG_CONFIG_FAILED = 4;
    private static final int MSG_CONFIG_DOWNLOADED = 5;
    private static final int MSG_LOAD_AD = 6;
    private static final int MSG_CONFIG_DOWNLOAD_SUCCESS = 7;
    private static final int MSG_RESOURCE_SUCCESS = 8;
    private static final int MSG_RESOURCE_FAILED = 9;
    private static final int MSG_RETRY = 10;
    private static final int MSG_ADD_PLAY_COUNT = 11;

    /**
     * After MAX_RETRY_COUNT retries without success, processPendingRequests starts failing waiting
     * requests; RETRY_DELAY is the gap in milliseconds between MSG_RETRY runs.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final int RETRY_DELAY = 200;

    /**
     * The thread and handler are created together in the constructor; every on* method runs on
     * this thread's looper.
     */
    private HandlerThread thread;
    private EngineHandler handler;
    /**
     * Counts consecutive retryOrFallback calls; successful config or resource events reset it to
     * 0, and values above MAX_RETRY_COUNT switch retries from reloading config to failing pending
     * requests.
     */
    private int retryCount;
    private String affkey;
    /**
     * Set by loadCachedConfig from the cache or by onConfigDownloaded from the network; it stays
     * null until one of them parses a config, and hasAvailableAd then reports false.
     */
    private PlayableRecommendedAdsConfig config;
    /**
     * True while the ads config is being loaded or fetched; it blocks a second concurrent load and
     * keeps pending requests from being failed while a fetch is still running.
     */
    private boolean configLoading;
    /**
     * Ensures reportConfigFailed is sent at most once per engine.
     */
    private boolean started;
    /**
     * Receives what 1 with an AdResult on success and what 2 on failure; set to null by
     * releaseEngine.
     */
    private Handler callback;

    /**
     * Hold the playableIds whose config or resource download is running, so the same ad is never
     * fetched twice at once; entries are removed in both the success and the error callbacks.
     */
    private Vector<String> configDownloading;
    private Vector<String> resourceDownloading;

    /**
     * Waiting requests keyed by userId, so a newer request from the same user replaces the older
     * one.
     */
    private ConcurrentHashMap<String, AdRequest> pendingRequests;

    PlayableRecommendedAdEngine(String affkey, Handler callback) {
        this.callback = callback;
        this.affkey = affkey;
        // The looper must be running before EngineHandler is built on it, so start() comes first.
        this.thread = new HandlerThread("PlayableRecommendedAdEngineInternal");
        this.thread.start();
        this.handler = new EngineHandler(this.thread.getLooper(), this);
        this.configDownloading = new Vector<String>();
        this.resourceDownloading = new Vector<String>();
        this.pendingRequests = new ConcurrentHashMap<String, AdRequest>();
        // The first config load is queued rather than called directly, so it runs on the engine
        // thread.
        this.handler.obtainMessage(MSG_INIT).sendToTarget();
    }

    /**
     * Queued behind any messages already posted, so earlier work still runs before release.
     */
    public void stop() {
        this.handler.obtainMessage(MSG_RELEASE).sendToTarget();
    }

    void recordPlay(String id) {
        handler.obtainMessage(MSG_ADD_PLAY_COUNT, id).sendToTarget();
    }

    /**
     * Only builds the request; matching, download checks and the answer all happen later on the
     * engine thread via MSG_LOAD_AD.
     */
    void requestAd(String userId, int adType, boolean needCallback) {
        AdRequest request = new AdRequest();
        request.userId = userId;
        request.adType = adType;
        request.needCallback = needCallback;
        handler.obtainMessage(MSG_LOAD_AD, request).sendToTarget();
    }

    /**
     * Returns true at the first ad whose type matches and whose config file and resource both
     * exist on disk; a matching ad that is missing either one does not stop the search.
     */
    boolean hasAvailableAd(int adType) {
        boolean hasAvailableAd = false;
        if (config != null) {
            List<PlayableRecommendedAd> ads = config.ads;
            if (ads != null && ads.size() > 0) {
                for (int i = 0; i < ads.size(); i++) {
                    PlayableRecommendedAd ad = ads.get(i);
                    if (matchesAdType(ad.adType, adType)) {
                        hasAvailableAd = isConfigCached(ad) && isResourceCached(ad);
                        if (hasAvailableAd) {
                            break;
                        }
                    }
                }
            }
        }
        return hasAvailableAd;
    }

    /**
     * Checks the per-ad config written by onConfigDownloadSuccess, named playableId plus ".json";
     * with no Context it reports false.
     */
    private boolean isConfigCached(PlayableRecommendedAd ad) {
        boolean hasConfig = false;
        Context context = ContextHolder.getContext();
        if (context != null) {
            File config = new File(SdkConfig.getAdConfigPath(context, ad.playableId + ".json"));
            hasConfig = config.exists();
        }
        return hasConfig;
    }

    /**
     * The resource counts as present when its path, named by the ad's hash name, exists;
     * onResourceReady extracts into that same path.
     */
    private boolean isResourceCached(PlayableRecommendedAd ad) {
        boolean hasResource = false;
        Context context = ContextHolder.getContext();
        if (context != null) {
            File resource = new File(SdkConfig.getResourcePath(context, ad.getHashName()));
            hasResource = resource.exists();
        }
        return hasResource;
    }

    /**
     * Accepts only a bare file name: for "a/b.json" getName() returns "b.json", so the equality
     * fails; empty names, "." and ".." are also rejected, keeping writes inside the target
     * directory.
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name)
                && name.equals(new File(name).getName())
                && !".".equals(name)
                && !"..".equals(name);
    }

    /**
     * Skips ads whose playableId would not make a plain file name, and ads already in
     * configDownloading. The response is saved on the engine thread by onConfigDownloadSuccess; on
     * error the id is freed and a retry is scheduled.
     */
    private void downloadConfig(final PlayableRecommendedAd ad) {
        if (!isPlainFileName(ad.playableId + ".json")) {
            return;
        }
        if (!configDownloading.contains(ad.playableId)) {
            configDownloading.add(ad.playableId);
            final ApiRequest r = ApiRequestFactory.create(new Callbacks.SuccessListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    // The id is freed before posting, so a later request can fetch this config
                    // again if saving it fails.
                    configDownloading.remove(ad.playableId);
                    final ConfigDownload download = new ConfigDownload();
                    download.ad = ad;
                    download.response = response;
                    handler.obtainMessage(MSG_CONFIG_DOWNLOAD_SUCCESS, download).sendToTarget();
                }
            }, new Callbacks.ErrorListener() {
                public void onError(NetError error) {
                    Logger.log(
                            "互动广告" + ad.name + "配置下载失败，准备重新下载...",
                            true
                    );
                    configDownloading.remove(ad.playableId);
                    scheduleRetry();
                }
            });
            Context context = ContextHolder.getContext();
            // The package name goes into the query; a fixed package name is used when no Context
            // is set.
            String pkgName = context != null ? context.getPackageName() : "com.beldedor.playablead";
            Uri.Builder api = Uri.parse(SdkConfig.useGlobalHost ? "http://api-global.example" : "http://api-cn.example").buildUpon();
            api.appendEncodedPath("video_ads");
            String url = api.toString() +
                    "?__pkg=" + pkgName + "&__sdk_ver=1008&__ad_business=recommend&ht_ad_type=" + ad.adType + "&__ad_id=" + ad.playableId;
            r.setUrl(url);
            r.setParams(RequestParams.build(ContextHolder.getContext(), affkey));
            r.send();
            r.release();
        }
    }

    /**
     * Both the display name and the hash name feed file paths, so both must be plain names before
     * anything is fetched.
     */
    private void downloadResource(final PlayableRecommendedAd ad) {
        if (!isPlainFileName(ad.name) || !isPlainFileName(ad.getHashName())) {
            return;
        }
        if (!resourceDownloading.contains(ad.playableId)) {
            resourceDownloading.add(ad.playableId);
            String fileName = ad.getHashName();
            // Passes the file naming and temp path to ResourceManager; the finished ResourceFile
            // comes back through MSG_RESOURCE_SUCCESS for extraction.
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("name", ad.name);
            param.put("path", ad.tempPath);
            param.put("ext", ad.ext);
            param.put("hashName", fileName);
            ResourceManager.getInstance().download(ad.url, param, new Callbacks.SuccessListener() {
                public void onSuccess(Object result) {
                    handleResource((ResourceFile) result);
                }

                public void handleResource(ResourceFile resourceModel) {
                    resourceDownloading.remove(ad.playableId);
                    handler.obtainMessage(MSG_RESOURCE_SUCCESS, resourceModel).sendToTarget();
                }
            }, new Callbacks.ErrorListener() {
                public void onError(NetError error) {
                    Logger.log("互动广告资源" + ad.name + "下载失败，准备重新下载...", true);
                    resourceDownloading.remove(ad.playableId);
                    // The playableId travels with the failure so onResourceFailed can report which
                    // ad failed.
                    handler.obtainMessage(MSG_RESOURCE_FAILED, ad.playableId).sendToTarget();
                }
            });
        }
    }

    /**
     * Fetches the full ads config; both callbacks clear configLoading before posting, so the next
     * loadCachedConfig can run. With no Context nothing is sent and configLoading is left as the
     * caller set it.
     */
    private void requestAdsConfig() {
        Context context = ContextHolder.getContext();
        if (context != null) {
            ApiRequest r = ApiRequestFactory.create(new Callbacks.SuccessListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    configLoading = false;
                    handler.obtainMessage(MSG_CONFIG_DOWNLOADED, response).sendToTarget();
                }
            }, new Callbacks.ErrorListener() {
                public void onError(NetError error) {
                    configLoading = false;
                    handler.obtainMessage(MSG_CONFIG_FAILED).sendToTarget();
                }
            });
            Uri.Builder api = Uri.parse(SdkConfig.useGlobalHost ? "http://api-global.example" : "http://api-cn.example").buildUpon();
            api.appendEncodedPath("hutui_ads");
            String url = api.toString() + "?__pkg=" + context.getPackageName() + "&__sdk_ver=1008";
            r.setUrl(url);
            r.setParams(RequestParams.build(context, affkey));
            r.send();
            r.release();
        }
    }

    /**
     * Whole seconds since a millisecond timestamp, rounded down: a start 2500 ms ago gives 2.
     */
    private int elapsedSeconds(long start) {
        return (int) ((System.currentTimeMillis() - start) / 1000);
    }

    /**
     * Draws rand from 1 to totalWeight and takes the first ad whose running weight sum reaches it.
     * With weights 2, 3 and 5, rand 4 passes 2, stops at 5 and picks the second ad; an ad with
     * weight 0 can never be picked.
     */
    private void pickWeightedAd(AdRequest request, ArrayList<PlayableRecommendedAd> availableAds, int totalWeight) {
        Random random = new Random();
        int rand = random.nextInt(totalWeight) + 1;
        int weightSum = 0;
        PlayableRecommendedAd ad = null;
        for (int i = 0; i < availableAds.size(); i++) {
            ad = availableAds.get(i);
            weightSum += ad.weight;
            if (rand <= weightSum) {
                loadAd(request, ad);
                break;
            }
        }
    }

    /**
     * Reads and decodes the ad's own config file, then picks one inner ad: ads with type 3 need an
     * inner ad that strictly matches the requested type, other ads use the first inner ad. If the
     * file can't be parsed it is fetched again and this request fails at once.
     */
    private void loadAd(AdRequest request, PlayableRecommendedAd adModel) {
        String json = AvidDecode.decodeTextForString(FileUtils.readText(SdkConfig.getAdConfigPath(ContextHolder.getContext(), adModel.playableId + ".json")), null);
        MetaDataModel source = ConfigParser.parseMetaData(json);
        if (source != null) {
            // Tags the parsed metadata with the affkey, user and requested type before it is
            // handed to the caller.
            source.setRequestInfo(affkey, request.userId, request.adType, "");
            resolveAdPaths(source);
            List<PlayableAdModel> ads = source.ads;
            PlayableAdModel ad = null;
            if (adModel.adType == 3) {
                if (ads != null) {
                    for (int i = 0; i < ads.size(); i++) {
                        ad = ads.get(i);
                        if (matchesAdTypeStrict(ad.adType, request.adType)) {
                            break;
                        } else {
                            ad = null;
                        }
                    }
                }
            } else {
                ad = ads != null && ads.size() > 0 ? ads.get(0) : null;
            }
            if (ad != null) {
                // Carries the owning ad's id onto the chosen inner ad.
                ad.playableId = adModel.playableId;
                dispatchAd(adModel.playableId, request, ad);
            } else {
                sendAdLoadFailed(request);
            }
        } else {
            downloadConfig(adModel);
            sendAdLoadFailed(request);
        }
    }

    /**
     * Points each inner ad at its extracted resource by hash name and at a temp file named after
     * it; without a Context the paths are left as parsed.
     */
    private void resolveAdPaths(MetaDataModel source) {
        PlayableAdModel ad;
        List<PlayableAdModel> ads = source.ads;
        if (ads != null && ads.size() > 0) {
            for (int i = 0; i < ads.size(); i++) {
                ad = ads.get(i);
                Context context = ContextHolder.getContext();
                if (context != null) {
                    ad.resourcePath = SdkConfig.getResourcePath(context, ad.hashName);
                    ad.tempPath = SdkConfig.getResourcePath(context, "temp") + File.separator + ad.name;
                }
            }
        }
    }

    private void resetRetryCount() {
        retryCount = 0;
    }

    private void dispatchAd(String ownerPlayableId, AdRequest request, PlayableAdModel adModel) {
        if (adModel != null) {
            sendAdLoaded(ownerPlayableId, request, adModel);
        } else {
            sendAdLoadFailed(request);
        }
    }

    private void sendAdLoaded(String ownerPlayableId, AdRequest request, PlayableAdModel adModel) {
        if (ContextHolder.getContext() != null) {
            AdResult result = new AdResult();
            result.playableId = ownerPlayableId;
            result.userId = request.userId;
            result.adModel = adModel;
            result.needCallback = request.needCallback;
            // Uses the callback handler's looper, so the result reaches the caller on that thread
            // rather than on the engine thread.
            callback.obtainMessage(1, result).sendToTarget();
        }
    }

    /**
     * Failure results carry only userId and needCallback, with no ad model; nothing is sent once
     * callback is null.
     */
    private void sendAdLoadFailed(AdRequest request) {
        if (callback != null) {
            Logger.log(
                    "互动广告加载失败",
                    true
            );
            AdResult result = new AdResult();
            result.userId = request.userId;
            result.needCallback = request.needCallback;
            callback.obtainMessage(2, result).sendToTarget();
        }
    }

    /**
     * Collects every configured playableId into a JSON array, encodes it with TextEncoder and
     * reports it; ads must be non-null here.
     */
    private void saveAdIds(Context context, PlayableRecommendedAdsConfig config) {
        List<PlayableRecommendedAd> ads = config.ads;
        JSONArray playableIds = new JSONArray();
        for (int i = 0; i < ads.size(); i++) {
            playableIds.put(ads.get(i).playableId);
        }
        String save = TextEncoder.encode(playableIds.toString());
        EventReporter.reportAdIds(context, save, "");
    }

    /**
     * Fills the temp and final resource paths of each configured ad; these are what
     * downloadResource passes to ResourceManager.
     */
    private void resolveConfigPaths(PlayableRecommendedAdsConfig config) {
        Context context = ContextHolder.getContext();
        if (context != null && config != null) {
            List<PlayableRecommendedAd> ads = config.ads;
            PlayableRecommendedAd ad;
            if (ads != null && ads.size() > 0) {
                for (int i = 0; i < ads.size(); i++) {
                    ad = ads.get(i);
                    ad.tempPath = SdkConfig.getResourcePath(context, "temp") + File.separator + ad.name;
                    ad.resourcePath = SdkConfig.getResourcePath(context, ad.getHashName());
                }
            }
        }
    }

    /**
     * Config type 3 matches every request; request 4 matches config 2 and request 3 matches config
     * 1. So config 2 with request 4 matches, config 1 with request 4 does not.
     */
    private boolean matchesAdType(int configAdType, int requestedAdType) {
        return configAdType == 3
                || (requestedAdType == 4 && configAdType == 2)
                || (requestedAdType == 3 && configAdType == 1);
    }

    /**
     * Same pairs as matchesAdType but without the type 3 wildcard, used to choose among the inner
     * ads of a type 3 ad.
     */
    private boolean matchesAdTypeStrict(int configAdType, int requestedAdType) {
        return (requestedAdType == 4 && configAdType == 2)
                || (requestedAdType == 3 && configAdType == 1);
    }

    /**
     * Delivers MSG_RETRY after RETRY_DELAY ms, which calls retryOrFallback on the engine thread.
     */
    private void scheduleRetry() {
        handler.sendEmptyMessageDelayed(MSG_RETRY, RETRY_DELAY);
    }

    /**
     * Requests that can now be served are posted again as MSG_LOAD_AD; others fail only once
     * retries are spent and no config load or download is running, and the rest stay queued. Keys
     * are removed only after the loop.
     */
    private void processPendingRequests() {
        int i;
        if (pendingRequests.size() != 0) {
            Set<String> keys = ((AbstractMap<String, AdRequest>) pendingRequests).keySet();
            Iterator<String> iterator = keys.iterator();
            ArrayList<String> retryList = new ArrayList<String>();
            ArrayList<String> failedList = new ArrayList<String>();
            AdRequest request = null;
            while (iterator.hasNext()) {
                String userId = iterator.next();
                request = pendingRequests.get(userId);
                if (hasAvailableAd(request.adType)) {
                    retryList.add(userId);
                    handler.obtainMessage(MSG_LOAD_AD, request).sendToTarget();
                } else if (retryCount > MAX_RETRY_COUNT && configDownloading.size() == 0 && resourceDownloading.size() == 0 && !configLoading) {
                    sendAdLoadFailed(request);
                    failedList.add(userId);
                }
            }
            for (i = 0; i < retryList.size(); i++) {
                pendingRequests.remove(retryList.get(i));
            }
            for (i = 0; i < failedList.size(); i++) {
                pendingRequests.remove(failedList.get(i));
            }
        }
    }

    /**
     * Uses the cached config when it parses and is within expireSeconds of savedTime, and fetches
     * from the network otherwise. On the network path configLoading stays true until the fetch's
     * callback clears it.
     */
    private void loadCachedConfig() {
        if (!configLoading) {
            configLoading = true;
            Context context = ContextHolder.getContext();
            if (context != null) {
                String configString = FileUtils.readText(SdkConfig.getConfigPath(context, affkey + ".json"));
                if (!TextUtils.isEmpty(configString)) {
                    config = ConfigParser.parseAdsConfig(configString);
                    if (config != null) {
                        // Example: savedTime 400 s ago with expireSeconds 300 gives 400 > 300, so
                        // the config is fetched again; at exactly 300 it is still used.
                        if (elapsedSeconds(config.savedTime) > config.expireSeconds) {
                            Logger.log(
                                    "配置已失效,重新下载配置...",
                                    true
                            );
                            requestAdsConfig();
                        } else {
                            Logger.log(
                                    "读取缓存配置...",
                                    true
                            );
                            // Cleared before posting, because the cache path has no network
                            // callback to clear it.
                            configLoading = false;
                            handler.obtainMessage(MSG_CONFIG_END, config).sendToTarget();
                        }
                    } else {
                        Logger.log(
                                "缓存配置文件损坏，重新下载...",
                                true
                        );
                        requestAdsConfig();
                    }
                } else {
                    Logger.log(
                            "无缓存配置，开始下载配置...",
                            true
                    );
                    requestAdsConfig();
                }
            } else {
                configLoading = false;
            }
        }
    }

    /**
     * Each call uses up one retry: the first five reload config, and later calls only recheck
     * pending requests, which is when they can fail.
     */
    private void retryOrFallback() {
        retryCount++;
        if (retryCount <= MAX_RETRY_COUNT) {
            loadCachedConfig();
        } else {
            processPendingRequests();
        }
        // Requests still waiting are tried again, so they are answered once an ad is ready or the
        // retries are spent.
        if (!pendingRequests.isEmpty() && !handler.hasMessages(MSG_RETRY)) {
            scheduleRetry();
        }
    }

    /**
     * A response holding all of these HTML markers is treated as a page rather than config data,
     * and goes to the retry path.
     */
    private boolean isHtmlPage(String data) {
        return !TextUtils.isEmpty(data)
                && data.contains("<!DOCTYPE html>")
                && data.contains("<html>")
                && data.contains("</html>")
                && data.contains("<body>")
                && data.contains("</body>");
    }

    /**
     * A downloaded config is decoded, parsed, cached and then handled like a cached one through
     * MSG_CONFIG_END; a result that can't be parsed counts as a failed fetch.
     */
    private void onConfigDownloaded(String response) throws Exception {
        if (isHtmlPage(response)) {
            retryOrFallback();
        } else {
            String configDecode = AvidDecode.decodeTextForString(response, null);
            PlayableRecommendedAdsConfig downloaded = ConfigParser.parseAdsConfig(configDecode);
            if (downloaded == null) {
                onConfigFailed();
                return;
            }
            Logger.log(
                    "配置下载成功,开始下载互动广告...",
                    true
            );
            resetRetryCount();
            config = downloaded;
            // The cache stores the ConfigParser.toCacheJson form of the decoded text, which
            // loadCachedConfig later parses directly without decoding.
            String configText = ConfigParser.toCacheJson(configDecode);
            Context context = ContextHolder.getContext();
            if (context != null) {
                // Analytics are set up and the config cached only when a Context exists; the
                // in-memory config is used either way.
                EventLogger.init(context, String.valueOf(config.productId), String.valueOf(config.channelId));
                EventReporter.reportConfigLoaded(context, "");
                saveAdIds(context, config);
                FileUtils.writeText(configText, SdkConfig.getConfigPath(context, affkey + ".json"));
            }
            handler.obtainMessage(MSG_CONFIG_END, config).sendToTarget();
        }
    }

    /**
     * Retries on every failure, but reports the failure only on the first one.
     */
    private void onConfigFailed() {
        retryOrFallback();
        if (!started) {
            started = true;
            Context context = ContextHolder.getContext();
            if (context != null) {
                EventReporter.reportConfigFailed(context, "");
            }
        }
    }

    /**
     * For each ad, starts whichever of the config and resource downloads is missing; when an ad
     * already has both, waiting requests are checked right away.
     */
    private void onConfigReady(PlayableRecommendedAdsConfig config) throws Exception {
        PlayableRecommendedAd ad;
        resolveConfigPaths(config);
        boolean isConfigCached;
        boolean isResourceCached;
        List<PlayableRecommendedAd> ads;
        ResourceManager manager = ResourceManager.getInstance();
        // ResourceManager sees the full ad list before any resource download starts.
        manager.prepareResources(ContextHolder.getContext(), config.ads);
        ads = config.ads;
        if (ads != null && ads.size() > 0) {
            for (int i = 0; i < ads.size(); i++) {
                ad = ads.get(i);
                isConfigCached = isConfigCached(ad);
                isResourceCached = isResourceCached(ad);
                if (!isConfigCached) {
                    downloadConfig(ad);
                }
                if (!isResourceCached) {
                    downloadResource(ad);
                }
                if (isConfigCached && isResourceCached) {
                    processPendingRequests();
                }
            }
        }
    }

    /**
     * A successful download resets the retry count before extraction; extractResource returning 0
     * leads to pending requests being checked, any other value to a retry.
     */
    private void onResourceReady(Object result) throws Exception {
        resetRetryCount();
        ResourceFile resource = (ResourceFile) result;
        Context context = ContextHolder.getContext();
        if (context != null) {
            String unzipDirectory = SdkConfig.getResourcePath(context, resource.hashName);
            ResourceManager manager = ResourceManager.getInstance();
            int unzipResult = manager.extractResource(context, resource, unzipDirectory);
            if (unzipResult == 0) {
                processPendingRequests();
            } else {
                retryOrFallback();
            }
        }
    }

    /**
     * The failed ad's playableId is reported after the retry is set up.
     */
    private void onResourceFailed(String errorResource) throws Exception {
        retryOrFallback();
        Context context = ContextHolder.getContext();
        if (context != null) {
            EventReporter.reportResourceFailed(context, errorResource, "");
        }
    }

    /**
     * Clearing the handler's weak reference makes messages still queued do nothing.
     */
    private void releaseEngine() throws Exception {
        callback = null;
        thread.quit();
        handler.release();
    }

    /**
     * With no ready ad, a request that wants a callback is queued and the retry count restarts;
     * one that doesn't is dropped, though a retry still runs. Otherwise ads under their play limit
     * that match the type are sorted: missing pieces are downloaded, and ready ones join the
     * weighted pick.
     */
    private void onAdRequest(AdRequest request) throws Exception {
        if (!hasAvailableAd(request.adType)) {
            if (request.needCallback) {
                pendingRequests.put(request.userId, request);
                resetRetryCount();
            }
            retryOrFallback();
        } else {
            PlayableRecommendedAd ad;
            List<PlayableRecommendedAd> ads = config.ads;
            ArrayList<PlayableRecommendedAd> availableAds = new ArrayList<PlayableRecommendedAd>();
            int totalWeight = 0;
            for (int i = 0; i < ads.size(); i++) {
                ad = ads.get(i);
                if (ad.playedTimes < ad.maxPlayTimes) {
                    if (matchesAdType(ad.adType, request.adType)) {
                        // The resource is checked first, so an ad missing both pieces fetches only
                        // its resource in this pass.
                        if (!isResourceCached(ad)) {
                            downloadResource(ad);
                        } else if (!isConfigCached(ad)) {
                            downloadConfig(ad);
                        } else {
                            totalWeight += ad.weight;
                            availableAds.add(ad);
                        }
                    }
                } else {
                    Logger.log(
                            "互动广告" + ad.name + "今日播放次数已达上限",
                            true
                    );
                }
            }
            // An empty list or a total weight of 0 fails the request, since pickWeightedAd needs a
            // positive bound.
            if (availableAds.size() > 0 && totalWeight > 0) {
                pickWeightedAd(request, availableAds, totalWeight);
            } else {
                sendAdLoadFailed(request);
            }
        }
    }

    /**
     * Saves the ad's config under playableId plus ".json", the same path isConfigCached and loadAd
     * use, and then checks waiting requests.
     */
    private void onConfigDownloadSuccess(ConfigDownload download) throws Exception {
        resetRetryCount();
        if (!isPlainFileName(download.ad.playableId + ".json")) {
            return;
        }
        FileUtils.writeText(download.response, SdkConfig.getAdConfigPath(ContextHolder.getContext(), download.ad.playableId + ".json"));
        Logger.log(
                "互动广告配置" + download.ad.name + "下载成功",
                true
        );
        processPendingRequests();
    }

    /**
     * Increments the in-memory play count of the ad with this id, which onAdRequest compares with
     * maxPlayTimes, and writes playedTimes into the cached config file's "ads" array. A JSON error
     * is printed and leaves the in-memory count changed.
     */
    private void incrementPlayCount(String id) {
        PlayableRecommendedAd ad;
        List<PlayableRecommendedAd> ads = config.ads;
        if (ads != null && ads.size() > 0) {
            for (int i = 0; i < ads.size(); i++) {
                ad = ads.get(i);
                if (TextUtils.equals(id, ad.playableId)) {
                    ad.playedTimes++;
                    Logger.log(
                            "互动广告" + ad.name + "播放次数：" + ad.playedTimes,
                            true
                    );
                    Context context = ContextHolder.getContext();
                    if (context != null) {
                        String cacheStr = FileUtils.readText(SdkConfig.getConfigPath(context, affkey + ".json"));
                        JSONArray adsArray;
                        try {
                            JSONObject mainObject = new JSONObject(cacheStr);
                            adsArray = mainObject.optJSONArray("ads");
                            for (int j = 0; j < adsArray.length(); j++) {
                                JSONObject temp = adsArray.getJSONObject(i);
                                temp.put("playedTimes", ad.playedTimes);
                            }
                            FileUtils.writeText(mainObject.toString(), SdkConfig.getConfigPath(context, affkey + ".json"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, holding the engine only through a WeakReference, so queued messages do not keep the
     * engine alive.
     */
    private static final class EngineHandler extends Handler {

        private WeakReference<PlayableRecommendedAdEngine> engineRef;

        EngineHandler(Looper looper, PlayableRecommendedAdEngine engine) {
            super(looper);
            engineRef = new WeakReference<PlayableRecommendedAdEngine>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored once the engine is collected or release() has cleared the
            // reference.
            super.handleMessage(msg);
            if (engineRef != null) {
                PlayableRecommendedAdEngine engine = engineRef.get();
                if (engine != null) {
                    try {
                        switch (msg.what) {
                            case MSG_INIT:
                                engine.loadCachedConfig();
                                break;
                            case MSG_RELEASE:
                                engine.releaseEngine();
                                break;
                            case MSG_CONFIG_END:
                                engine.onConfigReady((PlayableRecommendedAdsConfig) msg.obj);
                                break;
                            case MSG_CONFIG_FAILED:
                                engine.onConfigFailed();
                                break;
                            case MSG_CONFIG_DOWNLOADED:
                                engine.onConfigDownloaded(msg.obj.toString());
                                break;
                            case MSG_LOAD_AD:
                                engine.onAdRequest((AdRequest) msg.obj);
                                break;
                            case MSG_CONFIG_DOWNLOAD_SUCCESS:
                                engine.onConfigDownloadSuccess((ConfigDownload) msg.obj);
                                break;
                            case MSG_RESOURCE_SUCCESS:
                                engine.onResourceReady(msg.obj);
                                break;
                            case MSG_RESOURCE_FAILED:
                                engine.onResourceFailed(msg.obj.toString());
                                break;
                            case MSG_RETRY:
                                engine.retryOrFallback();
                                break;
                            case MSG_ADD_PLAY_COUNT:
                                engine.incrementPlayCount(msg.obj.toString());
                                break;
                        }
                    } catch (Throwable e) {
                        engine.scheduleRetry();
                    }
                }
            }
        }

        public void release() {
            engineRef.clear();
        }
    }

    /**
     * Carries an ad together with its downloaded config text from the network callback to
     * onConfigDownloadSuccess on the engine thread.
     */
    private static final class ConfigDownload {
        public PlayableRecommendedAd ad;
        public String response;
    }
}
