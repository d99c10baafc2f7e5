/*
 * Robolectric tests of the interstitial adapters that InterstitialAdapterFactory builds: "inner",
 * which shows a downloaded image, and "playableads_inner", which shows a playable ad's page. setUp
 * serves an ads config whose one item is the house image, adds playable ad p1 through
 * PlayableFiles, and starts the SDK in the foreign zone. Each test loads an adapter through
 * AdEvents, which records the listener calls as strings. It then drives InnerAdActivity by hand to
 * show, tap and close the ad, and compares the recorded calls.
 */
package com.beldedor.ads.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.InnerAdActivity;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.ads.adapter.config.AdConfigItem;
import com.beldedor.ads.adapter.interstitial.InterstitialAdapterFactory;
import com.beldedor.ads.adapter.interstitial.impl.BaseInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.InnerInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.PlayableAdsInnerInterstitial;
import com.beldedor.ads.resource.ResourcePathHelper;
import com.beldedor.playablead.business.SdkConfig;
import com.beldedor.playablead.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;
import testsupport.AdEvents;
import testsupport.PlayableFiles;
import testsupport.Sdk;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class InHouseAdsTest {

    private static final String IMAGE = "http://ads-global.example/img/house.png";

    private Application app;
    private StubServer server;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Sdk.restartAds();
        File root = Files.createTempDirectory("stub").toFile();
        File config = new File(root, "ads-global.example/ads_config");
        config.getParentFile().mkdirs();
        // The bundle url points at nothing served, so only the image download matters here.
        Files.writeString(config.toPath(), "{\"res\":{\"url\":\"http://ads-global.example/none.zip\"},\"items\":[{\"primaryUrl\":\"" + IMAGE + "\"}]}");
        new File(root, "ads-global.example/img").mkdirs();
        Files.write(new File(root, "ads-global.example/img/house.png").toPath(), new byte[] {1, 2, 3});
        // PlayableFiles writes ad p1 and its config under the stub root; the last test shows p1
        // may play only once.
        new PlayableFiles(root).ad("p1", 1, 1, 1, 1).config(3600);
        server = StubServer.start(root);
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().metaData = new android.os.Bundle();
        // init runs in setUp, so the image download is already under way when a test starts.
        BeldedorAdsSdk.init(app, BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneForeign);
    }

    private BaseInterstitial load(String network, AdConfigItem config) {
        // load returns only after AdEvents records at least one new event, that is, once the load
        // has been answered.
        int before = events.size();
        BaseInterstitial ad = AdEvents.load(new InterstitialAdapterFactory().createInterstitial(app, network), config, events);
        assertTrue(Waits.until(() -> events.size() > before));
        return ad;
    }

    /** Shows the ad, opens the activity it started, taps it and closes it; gives the file it showed. */
    private String showTapAndClose(BaseInterstitial ad) {
        // show only starts InnerAdActivity; Robolectric does not launch it, so the test builds the
        // activity from the started intent itself.
        ad.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<InnerAdActivity> controller = Robolectric.buildActivity(InnerAdActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP on the first child of the content view counts as the click.
        content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Pausing, stopping and destroying the activity is the close step that yields "closed".
        controller.pause().stop().destroy();
        // The "path" extra names the file the activity showed.
        return intent.getStringExtra("path");
    }

    @Test
    public void theFactoryGivesEachNetworksAdapterAndNullForAnUnknownName() {
        InterstitialAdapterFactory factory = new InterstitialAdapterFactory();
        for (AdNetwork network : AdNetwork.values()) {
            // Each network's name comes back from both factory methods; for admob_r the two
            // methods return the very same object.
            assertEquals(network.getName(), factory.createInterstitial(app, network.getName()).getType());
            assertEquals(network.getName(), factory.createAdapter(app, network.getName()).getType());
        }
        assertSame(factory.createInterstitial(app, "admob_r"), factory.createAdapter(app, "admob_r"));
        // An unknown name gives null.
        assertNull(factory.createInterstitial(app, "nosuch"));
    }

    @Test
    public void theHouseAdShowsItsDownloadedImage() {
        AdConfigItem config = new AdConfigItem();
        // A url that was never downloaded fails the load with ERROR_NOT_DOWNLOADED, and nothing
        // else is reported.
        config.primaryUrl = "http://ads-global.example/img/missing.png";
        load("inner", config);
        assertEquals(List.of("error " + InnerInterstitial.ERROR_NOT_DOWNLOADED), events);

        events.clear();
        // The real image loads only after its download finishes, and it is shown from the image
        // dir under its own file name.
        assertTrue(Waits.until(() -> ResourcePathHelper.isDownloaded(IMAGE)));
        config.primaryUrl = IMAGE;
        String shown = showTapAndClose(load("inner", config));
        assertEquals(new File(ResourcePathHelper.getImageDir(), "house.png").getAbsolutePath(), shown);
        assertEquals(List.of("loaded", "displayed", "clicked", "closed"), events);
    }

    @Test
    public void thePlayableAdShowsItsPageAndRecordsThePlay() {
        AdConfigItem config = new AdConfigItem();
        // For the playable adapter adUnitId is the affkey, and its play counts are kept in
        // aff.json under the SDK config path.
        config.adUnitId = "aff";
        String shown = showTapAndClose(load("playableads_inner", config));
        assertTrue(shown, shown.endsWith("index.html") && new File(shown).isFile());
        assertEquals(List.of("loaded", "displayed", "clicked", "closed"), events);
        // The play is written to aff.json off the test thread, hence the wait for playedTimes 1.
        assertTrue(Waits.until(() -> FileUtils.readText(SdkConfig.getConfigPath(app, "aff.json")).contains("\"playedTimes\":1")));

        // Its one ad has played as often as it may: no ad now.
        events.clear();
        // A second load finds p1 at its play limit and reports ERROR_NO_AD.
        load("playableads_inner", config);
        assertEquals(List.of("error " + PlayableAdsInnerInterstitial.ERROR_NO_AD), events);
    }
}
