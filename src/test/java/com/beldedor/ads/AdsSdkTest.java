/*
 * Robolectric tests of BeldedorAdsSdk start-up against a StubServer fed from files laid out under
 * a temp folder by host and path. The server records each request and each uploaded log body. Each
 * test begins with Sdk.restartAds, writes the answers it needs with serve, calls init, and polls
 * with Waits until downloads or uploads show in those records. Together they cover how the zone is
 * chosen and kept, waiting for a network, the abt config, and md5 checks and retries of the bundle
 * and the images.
 */
package com.beldedor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.beldedor.ads.manager.lifecycle.AdsLifecycleManager;
import com.beldedor.ads.resource.ResourcePathHelper;
import com.beldedor.ads.tool.LogHelper;
import com.beldedor.ads.tool.SpHelper;
import com.beldedor.analysis.config.SdkConfig;
import com.beldedor.analysis.controller.AnalysisController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;
import testsupport.Sdk;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class AdsSdkTest {

    /**
     * The SpHelper key the zone decision is kept under; tests read it to see whether a lookup
     * result was saved.
     */
    private static final String ZONE = "key_ads_global_zone_foreign";
    private static final String BUNDLE = "http://ads-global.example/res/bundle.zip";
    private static final String IMAGE = "http://ads-global.example/img/a.png";

    private File root;
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a restarted SDK, so the once-only guards seen in the first test
        // begin anew.
        Sdk.restartAds();
        root = Files.createTempDirectory("stub").toFile();
        server = StubServer.start(root);
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        // Manifest meta-data the SDK reads at init; the first test finds p9 and c9 in the
        // analytics state.
        meta.putString("BELDEDOR_PRODUCT_ID", "p9");
        meta.putString("BELDEDOR_CHANNEL_ID", "c9");
        app.getApplicationInfo().metaData = meta;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A file written here is what the stub server answers with; the path starts with the host
     * name.
     */
    private void serve(String path, byte[] bytes) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /**
     * Counts recorded requests whose url equals the given one exactly.
     */
    private long hits(String url) {
        return server.getRequests().stream().filter(r -> r.url.equals(url)).count();
    }

    private boolean uploaded(String text) {
        return server.getLogBodies().stream().anyMatch(b -> b.contains(text));
    }

    /**
     * Lowercase hex md5 of the bytes, written into the config for the SDK to check downloads
     * against.
     */
    private static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** An ads config on both hosts naming the bundle and one image, with their md5s. */
    private void serveConfig(byte[] bundle, byte[] image, String imageMd5) throws Exception {
        // A non-null imageMd5 replaces the image's real md5, so a test can make that download
        // never match; maxRetryTimes 3 caps the attempts.
        String config = "{\"res\":{\"url\":\"" + BUNDLE + "\",\"md5\":\"" + md5(bundle)
                + "\"},\"maxRetryTimes\":3,\"items\":[{\"primaryUrl\":\"" + IMAGE + "\",\"primaryMd5\":\""
                + (imageMd5 != null ? imageMd5 : md5(image)) + "\"}]}";
        // Both hosts serve the same config, so the test works whichever zone the SDK picks.
        serve("ads-global.example/ads_config", config.getBytes());
        serve("ads-cn.example/ads_config", config.getBytes());
        serve("ads-global.example/res/bundle.zip", bundle);
        serve("ads-global.example/img/a.png", image);
    }

    /**
     * A one-entry zip holding page/index.html, enough to see the bundle unzipped into the res dir.
     */
    private static byte[] zip() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("page/index.html"));
            zip.write("<html/>".getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * The bundle counts as done once its url is kept under FINISH_RES_URL_KEY.
     */
    private boolean bundleDone() {
        return BUNDLE.equals(SpHelper.getString(app, "FINISH_RES_URL_KEY"));
    }

    @Test
    public void initDecidesTheZoneOnceAndStartsEverythingOnce() throws Exception {
        // The location lookup answers CN, so the zone is domestic and the config must come from
        // the cn host.
        serve("ip-location.example/json", "{\"country\":\"CN\"}".getBytes());
        serveConfig(zip(), new byte[] {1}, null);
        // A resume before init only marks a load as pending; the later init clears the mark once
        // it has loaded.
        BeldedorAdsSdk.onApplicationResume();
        assertTrue(AdsLifecycleManager.getInstance().hasPendingLoad);
        BeldedorAdsSdk.init(app);
        assertTrue(Waits.until(() -> bundleDone() && ResourcePathHelper.isDownloaded(IMAGE)));
        assertFalse(BeldedorAdsSdk.sIsIpForeign);
        assertFalse(SpHelper.getBoolean(app, ZONE));
        assertFalse(AdsLifecycleManager.getInstance().hasPendingLoad);
        assertEquals("p9", AnalysisController.getInstance().getState().productId);
        assertEquals("c9", AnalysisController.getInstance().getState().channelId);
        // Exactly one config fetch from the cn host shows the domestic host was chosen and asked
        // once.
        assertEquals(1, hits("http://ads-cn.example/ads_config"));
        assertTrue(new File(ResourcePathHelper.getResDir(), "page/index.html").isFile());
        // Uploads arrive on their own time, so they are awaited: a post with an empty
        // gameAccountId, plus the log events named here.
        assertTrue(Waits.until(() -> server.getRequests().stream().anyMatch(r -> r.body.contains("\"gameAccountId\":\"\""))
                && uploaded("\"_DEX_LOAD\"") && uploaded("__sdk_ver") && uploaded("_NEW_SSD_DLDOK")));
        // The backslashes match quotes escaped a second time, as when JSON travels as a string
        // inside an uploaded body.
        assertTrue(uploaded("\\\"__env\\\":\\\"1\\\"") && uploaded("\\\"dex\\\":\\\"none\\\"")
                && uploaded("\\\"__sdk_ver\\\":\\\"2033\\\""));

        // A second init in the same start keeps the first init timestamp, so init work runs once
        // per start.
        long started = BeldedorAdsSdk.getInitTimestamp();
        BeldedorAdsSdk.init(app);
        // Idling the main looper lets anything the second init posted run before the timestamp is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(started, BeldedorAdsSdk.getInitTimestamp());

        // The next start takes the kept zone without asking, and the bundle is not fetched again;
        // a resume refreshes the resources.
        Sdk.restartAds();
        // The image is deleted before the restart and again before the resume, so each
        // isDownloaded wait proves a fresh fetch: first by init, then by the resume.
        new File(ResourcePathHelper.getImageDir(), "a.png").delete();
        BeldedorAdsSdk.init(app);
        assertTrue(Waits.until(() -> AnalysisController.getInstance().getState() != null && ResourcePathHelper.isDownloaded(IMAGE)));
        new File(ResourcePathHelper.getImageDir(), "a.png").delete();
        BeldedorAdsSdk.onApplicationResume();
        assertTrue(Waits.until(() -> ResourcePathHelper.isDownloaded(IMAGE)));
        // Over two starts and a resume, the lookup ran once because the zone was kept, and the
        // bundle was fetched once because it was already marked done.
        assertEquals(1, hits("http://ip-location.example/json"));
        assertEquals(1, hits(BUNDLE));
    }

    @Test
    public void withoutNetworkInitWaitsForItAndAFailedLookupCountsAsForeign() throws Exception {
        // With no active network, init must neither look up the zone nor set an init timestamp;
        // the saved NetworkInfo is put back later.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        BeldedorAdsSdk.init(app);
        Waits.settle();
        assertEquals(0, hits("http://ip-location.example/json"));
        assertEquals(0, BeldedorAdsSdk.getInitTimestamp());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The connectivity broadcast is what wakes the waiting init once the network is back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Waits.until(() -> BeldedorAdsSdk.getInitTimestamp() > 0));
        assertEquals(1, hits("http://ip-location.example/json"));
        // No lookup answer is served in this test, and that failed lookup is taken as foreign.
        assertTrue(BeldedorAdsSdk.sIsIpForeign);

        // The failure is not kept: the next start asks again.
        assertFalse(SpHelper.contains(app, ZONE));
        // Now the lookup answers CN; with no zone kept, the restarted init asks again, giving two
        // hits and a domestic zone.
        serve("ip-location.example/json", "{\"country\":\"CN\"}".getBytes());
        Sdk.restartAds();
        BeldedorAdsSdk.init(app);
        assertTrue(Waits.until(() -> BeldedorAdsSdk.getInitTimestamp() > 0));
        assertFalse(BeldedorAdsSdk.sIsIpForeign);
        assertEquals(2, hits("http://ip-location.example/json"));
    }

    @Test
    public void aZoneGivenByTheHostIsKept() throws Exception {
        // A zone passed by the host applies at once, and each later init's choice replaces it.
        BeldedorAdsSdk.init(app, BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneDomestic);
        assertFalse(BeldedorAdsSdk.sIsIpForeign);
        Sdk.restartAds();
        BeldedorAdsSdk.init(app, BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneForeign);
        assertTrue(BeldedorAdsSdk.sIsIpForeign);
        Sdk.restartAds();
        BeldedorAdsSdk.init(app, BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneAuto);
        // Auto reuses the foreign zone the previous init kept, with no lookup, and the timestamp
        // is already set without any wait.
        assertTrue(BeldedorAdsSdk.sIsIpForeign && BeldedorAdsSdk.getInitTimestamp() > 0);
        assertEquals(0, hits("http://ip-location.example/json"));
    }

    @Test
    public void debuggableShowsTheSdkLog() {
        // Only lines logged while debuggable is on reach the log: the hidden line is dropped, and
        // turning debug off again leaves just the shown line.
        LogHelper.i("hidden line");
        BeldedorAdsSdk.setDebuggable(true);
        LogHelper.i("shown line");
        // setDebuggable turns on the analytics package's SdkConfig.debugLog.
        assertTrue(SdkConfig.debugLog);
        BeldedorAdsSdk.setDebuggable(false);
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.endsWith(" line")).count());
        assertEquals("shown line", ShadowLog.getLogs().stream().filter(l -> l.msg.endsWith(" line")).findFirst().get().msg);
    }

    @Test
    public void abtConfigIsPostedKeptAndGivenByPlacement() throws Exception {
        // The abt answer maps placements to their config, and getAbtConfigString gives one
        // placement's part as JSON text.
        serve("abtest.example/abt_config", "{\"banner\":{\"group\":\"B\"}}".getBytes());
        BeldedorAdsSdk.init(app, BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneForeign);
        // The arguments appear in the posted body in this order, with abGroups as a JSON array.
        BeldedorAdsSdk.initAbtConfigJson("acc1", true, 2, "vip", "3.1", 1, new String[] {"g1", "g2"});
        assertTrue(Waits.until(() -> "{\"group\":\"B\"}".equals(BeldedorAdsSdk.getAbtConfigString("banner"))));
        assertTrue(server.getRequests().stream().anyMatch(r -> r.body.startsWith(
                "{\"gameAccountId\":\"acc1\",\"isTest\":true,\"sendType\":2,\"userTag\":\"vip\",\"version\":\"3.1\",\"abSrc\":1,\"abGroups\":[\"g1\",\"g2\"]")));
        // An empty or unknown placement gives null.
        assertNull(BeldedorAdsSdk.getAbtConfig(""));
        assertNull(BeldedorAdsSdk.getAbtConfig("unknown"));
        // The account's post and the SDK's own device-level one; an empty account id posts nothing.
        assertTrue(Waits.until(() -> hits("http://abtest.example/abt_config") == 2));
        // Waits.settle gives any post for the empty id time to arrive, so a count still at two
        // proves none was sent.
        BeldedorAdsSdk.initAbtConfigJson("", false, 0, "", "", 0, null);
        Waits.settle();
        assertEquals(2, hits("http://abtest.example/abt_config"));
    }

    @Test
    public void aBundleThatFailsAloneIsFetchedAgain() throws Exception {
        byte[] bundle = zip();
        // The config names only the bundle, and the bundle file is not served yet, so the first
        // fetch fails.
        serve("ads-global.example/ads_config", ("{\"res\":{\"url\":\"" + BUNDLE + "\",\"md5\":\"" + md5(bundle) + "\"},\"maxRetryTimes\":3}").getBytes());
        BeldedorAdsSdk.init(app, BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneForeign);
        assertTrue(Waits.until(() -> hits(BUNDLE) == 1));
        // Serving the bundle now and moving the main looper 5 s ahead lets the delayed retry run;
        // it succeeds and marks the bundle done after two hits.
        serve("ads-global.example/res/bundle.zip", bundle);
        Waits.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Waits.until(this::bundleDone));
        assertEquals(2, hits(BUNDLE));
    }

    @Test
    public void downloadsAreCheckedAndRetried() throws Exception {
        // The image never matches its md5: it is fetched maxRetryTimes (3) times and never kept.
        // The bundle is missing at first and is fetched again 5 s after its failure; a bundle
        // that is no zip is not marked done.
        serveConfig("not a zip".getBytes(), new byte[] {7}, "00");
        // Removing the served bundle makes its first fetch fail so that its 5 s retry is
        // exercised; the retry then gets a file that is no zip.
        new File(root, "ads-global.example/res/bundle.zip").delete();
        BeldedorAdsSdk.init(app, BeldedorAdsSdk.BeldedorAdsGlobalZone.BeldedorAdsGlobalZoneForeign);
        assertTrue(Waits.until(() -> hits(IMAGE) == 1 && hits(BUNDLE) == 1));
        serve("ads-global.example/res/bundle.zip", "not a zip".getBytes());
        // Moving 5 s ahead triggers both retries; the image, which fails its md5, is retried along
        // with the bundle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Waits.until(() -> hits(IMAGE) == 2 && hits(BUNDLE) == 2));
        Waits.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The image's third attempt comes after another 5 s.
        assertTrue(Waits.until(() -> hits(IMAGE) == 3));
        // A further 5 s and a settle bring no fourth request, because maxRetryTimes stops the
        // image at three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Waits.settle();
        assertEquals(3, hits(IMAGE));
        // The bundle stays at two hits: a download that is no zip is not fetched again, only left
        // unmarked.
        assertEquals(2, hits(BUNDLE));
        assertFalse(ResourcePathHelper.isDownloaded(IMAGE));
        assertFalse(bundleDone());
        // Both download events named here reach the uploads.
        assertTrue(Waits.until(() -> uploaded("_NEW_SSD_DLDNOK") && uploaded("\"_NEW_SSD_DLD\"")));
    }
}
