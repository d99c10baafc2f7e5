/*
 * Robolectric tests that drive each interstitial adapter through load, show, close and destroy,
 * and check the event strings it reports into one shared list. Before every test, setUp resets the
 * ads SDK, puts an AppLovin key into the application meta-data and initializes BeldedorAdsSdk in
 * the foreign zone. load() hands an adapter to AdEvents, which appends event names to the list,
 * then drains the main looper so that callbacks posted there have run before any assertion.
 * assertJob holds the shared check: a good ID gives the full lifecycle, and an empty ID gives the
 * network's own error code.
 */
package com.beldedor.ads.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.config.AdConfigItem;
import com.beldedor.ads.adapter.interstitial.impl.AdMobInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.AdMobRewardedInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.AppLovinInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.BaseInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.BatmobiInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.FacebookInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.FbnInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.InMobiInterstitial2;
import com.beldedor.ads.adapter.interstitial.impl.IronSourceInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.MobvistaInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.PlayableAdsInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.UnityInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.VkInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.VungleInterstitial;
import com.beldedor.ads.helper.AdAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.StubServer;
import testsupport.AdEvents;
import testsupport.Sdk;

/** Each network's adapter as a host drives it, on that network's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /**
     * Static, so one StubServer is started lazily by the first setUp and then kept for every later
     * test in the class; nothing stops it.
     */
    private static StubServer server;
    /**
     * JUnit builds a new test instance per test method, so the list starts empty each time;
     * assertJob clears it after each phase so the next call compares from scratch.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (server == null) server = StubServer.start(Files.createTempDirectory("stub").toFile());
        Sdk.restartAds();
        // The AppLovin adapter reads its SDK key from the application meta-data under this name;
        // the first test later swaps in an empty bundle so that a second AppLovin adapter finds no
        // key.
        Bundle meta = new Bundle();
        meta.putString("applovin.sdk.key", "key1");
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData = meta;
        BeldedorAdsSdk.init(RuntimeEnvironment.getApplication(), BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneForeign);
    }

    /**
     * Every ID field gets the same value, so whichever field a given network reads, it sees the
     * test's ID; config("") is how the tests make any adapter fail, and "12345" is numeric so it
     * also passes InMobi's check.
     */
    static AdConfigItem config(String id) {
        AdConfigItem config = new AdConfigItem();
        config.adUnitId = id;
        config.rewardedAdUnitId = id;
        config.placementId = id;
        config.batmobiAppId = id;
        config.inMobiAccountId = id;
        return config;
    }

    /**
     * Robolectric's main looper holds posted tasks until it is idled; this runs all of them,
     * including any that those tasks post in turn.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The generic return type lets a caller keep the concrete adapter type, as in
     * BatmobiInterstitial first = load(...).
     */
    private <T extends BaseInterstitial> T load(T ad, AdConfigItem config) {
        AdEvents.load(ad, config, events);
        idle();
        return ad;
    }

    /**
     * The type string is both the assertion message and the expected getType() value. For a good
     * ID the events must come in exactly the order loaded, displayed, closed, and loadTime must be
     * above zero; destroy must clear isReady. The failing adapter must then report exactly one
     * "error N" and nothing else. Where both arguments are the same singleton, the failing load
     * runs on the instance that was just destroyed.
     */
    private void assertJob(BaseInterstitial ad, BaseInterstitial failing, String type, int errorCode) {
        load(ad, config("12345"));
        assertTrue(type, ad.isReady() && ad.loadTime > 0);
        ad.show();
        idle();
        assertEquals(type, List.of("loaded", "displayed", "closed"), events);
        ad.destroy();
        assertFalse(type, ad.isReady());
        assertEquals(type, ad.getType());
        events.clear();
        load(failing, config(""));
        assertEquals(type, List.of("error " + errorCode), events);
        events.clear();
    }

    @Test
    public void eachNetworkLoadsShowsClosesAndReportsItsErrorCode() {
        assertJob(new AdMobInterstitial(), new AdMobInterstitial(), "admob", 1);
        // getInstance() returns the same object both times, so this also checks that a destroyed
        // rewarded ad can load again and fail cleanly.
        assertJob(AdMobRewardedInterstitial.getInstance(), AdMobRewardedInterstitial.getInstance(), "admob_r", 1);
        assertJob(new FacebookInterstitial(), new FacebookInterstitial(), "facebook", 1002);
        assertJob(new FbnInterstitial(), new FbnInterstitial(), "fbn", 1002);
        assertJob(new BatmobiInterstitial(), new BatmobiInterstitial(), "batmobi", 0);
        assertJob(new InMobiInterstitial2(), new InMobiInterstitial2(), "inmobi", 0);
        AppLovinInterstitial appLovin = new AppLovinInterstitial();
        appLovin.load(null); // takes the SDK key from the manifest now; the next adapter finds none
        idle();
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData = new Bundle();
        // appLovin is passed in already loaded once; assertJob loads it again with "12345" while
        // the new adapter meets the empty meta-data and reports 0.
        assertJob(appLovin, new AppLovinInterstitial(), "applovin", 0);
    }

    @Test
    public void theSixNetworksTheFactoryNamesLoadShowAndClose() {
        Context context = RuntimeEnvironment.getApplication();
        // The availability flags are checked first, so a failure here points at the flags rather
        // than at one of the adapters below.
        assertTrue(AdAvailability.isVungleEnabled() && AdAvailability.isPlayableAdsEnabled() && AdAvailability.isVkEnabled()
                && AdAvailability.isUnityEnabled() && AdAvailability.isMobvistaEnabled() && AdAvailability.isIronSourceEnabled());
        assertJob(new VungleInterstitial(), new VungleInterstitial(), "vungle", 1);
        assertJob(new PlayableAdsInterstitial(), new PlayableAdsInterstitial(), "playableads", 1);
        assertJob(new VkInterstitial(), new VkInterstitial(), "vk", 1);
        // Unity, Mobvista and IronSource adapters come from a create(context) factory instead of a
        // constructor, with a new object on each call.
        assertJob(UnityInterstitial.create(context), UnityInterstitial.create(context), "unity", 1);
        assertJob(MobvistaInterstitial.create(context), MobvistaInterstitial.create(context), "mobvista", 1);
        assertJob(IronSourceInterstitial.create(context), IronSourceInterstitial.create(context), "ironsource", 1);
    }

    @Test
    public void aLoadWhileTheRewardedAdPlaysIsIgnored() {
        AdMobRewardedInterstitial ad = load(AdMobRewardedInterstitial.getInstance(), config("r1"));
        ad.show();
        // Two single tasks rather than idle(): this stops after the display callback and leaves
        // the close still queued, so the ad is in the middle of playing.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(List.of("loaded", "displayed"), events);
        // This load's idle() also runs the queued close, so the list gains "closed" but no
        // "loaded": the load made during play was dropped.
        load(ad, config("r1"));
        assertEquals(List.of("loaded", "displayed", "closed"), events);
        load(ad, config("r1"));
        // After the close, a new load is honoured and its "loaded" lands at index 3, right after
        // the first three events.
        assertEquals("loaded", events.get(3));
    }

    @Test
    public void eachBatmobiAdLoadsOnItsOwnAndAgainAfterDestroy() {
        // Two instances with the same ID each report their own "loaded", and the second is ready
        // even though the first already holds an ad.
        BatmobiInterstitial first = load(new BatmobiInterstitial(), config("b1"));
        BatmobiInterstitial second = load(new BatmobiInterstitial(), config("b1"));
        assertEquals(List.of("loaded", "loaded"), events);
        assertTrue(second.isReady());
        first.destroy();
        load(first, config("b1"));
        assertEquals(List.of("loaded", "loaded", "loaded"), events);
    }

    @Test
    public void aDestroyedRewardedAdLoadsAnewFromAnyThread() throws Exception {
        AdMobRewardedInterstitial ad = load(AdMobRewardedInterstitial.getInstance(), config("r1"));
        ad.destroy();
        // AdEvents.load is called straight from another thread, with no idle(), so the reload
        // result can only come from work the adapter posts to the main looper.
        Thread worker = new Thread(() -> AdEvents.load(ad, config("r1"), events));
        worker.start();
        worker.join();
        // Only the first load's event is here after join(); the reload's "loaded" appears once
        // idle() runs the task the worker queued.
        assertEquals(List.of("loaded"), events);
        idle();
        assertEquals(List.of("loaded", "loaded"), events);
        assertTrue(ad.isReady());
    }

    @Test
    public void inMobiLoadsANumericPlacementAndFailsOnZero() {
        load(new InMobiInterstitial2(), config("12345"));
        load(new InMobiInterstitial2(), config("abc"));
        assertEquals(List.of("loaded", "error 0"), events);
    }

    @Test
    public void fbnTriesTheExtraIdAfterAFailure() {
        AdConfigItem config = config("");
        config.fbnExtraId = "extra";
        assertTrue(load(new FbnInterstitial(), config).isReady());
        assertEquals(List.of("loaded"), events);
    }

    @Test
    public void adMobIsReadyOffTheUiThreadByItsLoadedFlag() throws Exception {
        AdMobInterstitial ad = load(new AdMobInterstitial(), config("a1"));
        AtomicBoolean ready = new AtomicBoolean();
        Thread worker = new Thread(() -> ready.set(ad.isReady()));
        worker.start();
        worker.join();
        assertTrue(ready.get());
        ad.show();
        idle();
        worker = new Thread(() -> ready.set(ad.isReady()));
        worker.start();
        worker.join();
        assertFalse(ready.get());
    }
}
