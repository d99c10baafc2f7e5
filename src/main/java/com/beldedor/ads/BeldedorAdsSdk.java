/*
 * Holds the ad layer's static state and decides once per process whether to start in foreign or
 * domestic mode. The zone comes from a stored preference, an IP lookup, or a zone the caller
 * passes in. With no network and no stored zone, a connectivity receiver waits and runs the lookup
 * once a connection appears. Every path ends in initSdk, which records the zone, starts the base
 * layer and lifecycle manager, and then on a worker thread loads dex code, replays pending work
 * and fetches A/B config. A/B config can be requested again with an account id and read per
 * placement afterwards.
 */
package com.beldedor.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.beldedor.ads.warmup.AdsWarmupHelper;
import com.beldedor.ads.helper.DexLoaderHelper;
import com.beldedor.ads.manager.lifecycle.AdsLifecycleManager;
import com.beldedor.ads.request.AbtConfigRequest;
import com.beldedor.ads.request.IpLocationRequest;
import com.beldedor.ads.request.callback.Callback;
import com.beldedor.ads.tool.Helper;
import com.beldedor.ads.tool.LogHelper;
import com.beldedor.ads.tool.SpHelper;
import com.beldedor.ads.tool.TrackingHelper;
import com.beldedor.analysis.util.AppUtil;

import org.json.JSONObject;

public class BeldedorAdsSdk {

    /**
     * Carries the version code, and both init overloads hand it to LogHelper before doing anything
     * else.
     */
    private static String TAG = "AdsSdk_" + BuildConfig.VERSION_CODE;
    /**
     * Application context, set at the start of both init overloads, so getContext returns null
     * until one of them has run.
     */
    private static Context sContext;
    private static String sManifestPackageName;

    /**
     * Registered only when init runs with no stored zone and no network; unregistReceiver clears
     * it once an IP lookup succeeds or fails.
     */
    private static BroadcastReceiver mReceiver = null;

    private static boolean sIsDebuggable = false;
    /**
     * Zero until initSdk first runs. A non-zero value makes later initSdk calls return early, and
     * the worker thread measures elapsed start time from it.
     */
    private static long sInitTimestamp;
    /**
     * Present in preferences only after a successful IP lookup or an explicit zone choice; its
     * presence skips the lookup on later starts.
     */
    private static final String KEY_ADS_GLOBAL_ZONE_FOREIGN = "KEY_ADS_GLOBAL_ZONE_FOREIGN".toLowerCase();
    /**
     * Defaults to true, so reads before init see foreign. initSdk overwrites it on every call,
     * including calls the timestamp guard then skips.
     */
    public static boolean sIsIpForeign = true;

    public static Context getContext() {
        return sContext;
    }

    public static String getManifestPackageName() {
        return sManifestPackageName;
    }

    public static long getInitTimestamp() {
        return sInitTimestamp;
    }

    public static void setManifestPackageName(String manifestPackageName) {
        sManifestPackageName = manifestPackageName;
    }

    public enum BeldedorAdsGlobalZone {
        BeldedorAdsGlobalZoneForeign,
        BeldedorAdsGlobalZoneDomestic,
        BeldedorAdsGlobalZoneAuto
    }

    public static boolean isDebuggable() {
        return sIsDebuggable;
    }

    public static void onApplicationResume() {
        AdsLifecycleManager.getInstance().onResume();
    }

    /**
     * 根据IP所在地区自动选择国内或国外进行初始化。
     * 没有网络时，等网络连通后再进行判断。
     *
     * @param context
     */
    public static void init(Context context) {
        LogHelper.setTAG(TAG);
        sContext = context.getApplicationContext();
        // Order of preference: stored zone, then a lookup now if connected, otherwise wait for
        // connectivity.
        if (SpHelper.contains(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(context, SpHelper.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN));
        } else if (AppUtil.isNetworkConnected(context)) {
            checkIpLocation(context);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Every connectivity broadcast seen while connected calls checkIpLocation, so several
            // broadcasts before the first lookup answers can start several lookups.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    String action = intent.getAction();
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        if (AppUtil.isNetworkConnected(getContext())) {
                            checkIpLocation(receiverContext);
                        }
                    }
                }
            };
            // Registration and unregistration both go through the application context, so
            // unregisterReceiver is called on the same context that registered the receiver.
            getContext().registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Errors from unregistering are ignored, and the field is set to null so that repeated calls
     * do nothing.
     */
    private static void unregistReceiver() {
        if (mReceiver != null) {
            try {
                getContext().unregisterReceiver(mReceiver);
            } catch (Exception e) {

            }
            mReceiver = null;
        }
    }

    private static void checkIpLocation(final Context context) {
        // Checked again here because a broadcast can arrive after an earlier lookup has already
        // stored the zone.
        if (SpHelper.contains(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(context, SpHelper.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN));
        } else {
            IpLocationRequest.checkIpForeign(new Callback<Boolean>() {
                @Override
                public void onFailed(Exception e) {
                    // Not kept: the next start asks again.
                    unregistReceiver();
                    // A failed lookup starts the SDK as foreign.
                    initSdk(context, true);
                }

                @Override
                public void onSuccess(Boolean result) {
                    // Stored before initSdk so later starts read it and skip the lookup.
                    SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, result);
                    unregistReceiver();
                    initSdk(context, result);
                }
            });
        }
    }

    /**
     * 手动指定国内或国外。
     *
     * @param context SDK获取Application的Context，方便起见，调用方传入任意Context即可
     * @param global  国内、国外或自动识别
     */
    public static void init(Context context, BeldedorAdsGlobalZone global) {
        LogHelper.setTAG(TAG);
        sContext = context.getApplicationContext();
        // Each branch matches one enum value, so only one runs; a null zone sets only the tag and
        // context.
        if (global == BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneAuto) {
            init(context);
        }

        if (global == BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneForeign) {
            // An explicit zone overwrites any stored lookup result, so later init(context) calls
            // reuse this choice.
            SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
            initSdk(context, true);
        }

        if (global == BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneDomestic) {
            SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, false);
            initSdk(context, false);
        }
    }

    /**
     * 是否进行debug模式设置
     * @param isDebuggable
     */

    public static void setDebuggable(boolean isDebuggable) {
        sIsDebuggable = isDebuggable;

        BeldedorBaseSdk.setDebuggable(isDebuggable);
    }

    private static void initSdk(Context context, boolean isIpForeign) {
        sIsIpForeign = isIpForeign;
        // Only the first initSdk does any work; later calls still changed sIsIpForeign above.
        if (sInitTimestamp > 0) {
            LogHelper.cpLogI("BeldedorAdsSdk已经进行过初始化");
            return;
        }

        LogHelper.i("BeldedorAdsSdk init is called");
        sInitTimestamp = System.currentTimeMillis();
        BeldedorBaseSdk.init(context, isIpForeign);
        TrackingHelper.addToConfigMap("__env", "1");
        TrackingHelper.addToConfigMap("__sdk_ver", BuildConfig.VERSION_CODE + "");

        AdsLifecycleManager.getInstance().init();

        LogHelper.i("====> DEXLOADER : " + BuildConfig.DEXLOADER);
        // In the shown BuildConfig this is DEBUG || true, which is always true, so the worker task
        // always runs.
        if (BuildConfig.DEXLOADER) {
            Helper.runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    // load dex
                    DexLoaderHelper.loadDex(sContext);
                    // Reports while the stored count is at most 2. Starting from 0, starts with
                    // counts 0, 1 and 2 report and raise it to 3, after which no more reports are
                    // sent.
                    int count = SpHelper.getInt(sContext, "DEX_REPORT_TIMES");
                    if (count <= 2) {
                        DexLoaderHelper.reportDex();
                        SpHelper.putInt(sContext, "DEX_REPORT_TIMES", count + 1);
                    }
                    // Loads or requests that were made before the dex finished loading are
                    // replayed only after loadDex returns.
                    if (AdsLifecycleManager.getInstance().hasPendingLoad
                            || AdsLifecycleManager.getInstance().hasPendingRequest) {
                        AdsLifecycleManager.getInstance().processPending();
                    }
                    // First A/B fetch, with an empty account id and default arguments; the public
                    // overload rejects an empty id, so only this internal call sends one.
                    initAbtConfigJson(sContext, "", false, 0, "", "", -1, null);

                    AdsWarmupHelper.warmup();

                    LogHelper.i("====> user time: " + (System.currentTimeMillis() - sInitTimestamp));
                }
            });
        }
    }

    /**
     * Private path with no empty-id check; each call builds a new AbtConfigRequest.
     */
    private static void initAbtConfigJson(final Context context, final String gameAccountId, boolean isTest, final int sendType, String userTag, String version, int abSrc, String[] abGroups) {
        AbtConfigRequest configRequest = new AbtConfigRequest();
        configRequest.initConfig(context, gameAccountId, isTest, sendType, userTag, version, abSrc, abGroups);
    }


    /**
     * 初始化AbTesting参数
     *
     * @param gameAccountId 用户Id
     */
    public static void initAbtConfigJson(final String gameAccountId, boolean isTest, final int sendType, String userTag, String version, int abSrc, String[] abGroups) {
        // An empty or null id is only logged and no request is made.
        if (TextUtils.isEmpty(gameAccountId)) {
            LogHelper.cpLogE("gameAccountId 请传入用户Id，不能为空");
        } else {
            initAbtConfigJson(sContext, gameAccountId, isTest, sendType, userTag, version, abSrc, abGroups);
        }
    }

    /**
     * 获取JSONObject类型的ABTesting配置
     *
     * @param placementId 广告位Id
     */
    public static JSONObject getAbtConfig(String placementId) {
        // Returns null for an empty placement id; getAbtConfigString passes that null through.
        if (TextUtils.isEmpty(placementId)) {
            LogHelper.cpLogE("getAbtConfig 请传入正确的广告位，不能为空");
            return null;
        } else {
            JSONObject result = new AbtConfigRequest().getConfig(sContext, placementId);
            if (result != null) {
                LogHelper.cpLogI("placementId: " + placementId + " and config: " + result.toString());
            }
            return result;
        }
    }

    /**
     * 获取String类型的ABTesting配置
     *
     * @param placementId 广告位Id
     */
    public static String getAbtConfigString(String placementId) {
        JSONObject json = getAbtConfig(placementId);
        return json == null ? null : json.toString();
    }
}
