/*
 * Tests PlayableAdRecommender against a StubServer whose files PlayableFiles lays out: an ad list
 * at the config URL, per-ad configs and zipped playables. A recommender downloads the config and
 * ads in the background, saves the config as <name>.json with a savedTime, and answers requestAd
 * through a Listener, waiting when no ad is ready yet. Each test restarts analytics and starts a
 * server over a new directory; tearDown releases the current recommender before stopping the
 * server. request() records each answer in order and blocks until the new one arrives.
 */
package com.beldedor.playablead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beldedor.analysis.config.EventLogger;
import com.beldedor.analysis.controller.AnalysisController;
import com.beldedor.playablead.business.SdkConfig;
import com.beldedor.playablead.business.recommend.PlayableAdRecommender;
import com.beldedor.playablead.business.recommend.models.AdResult;
import com.beldedor.playablead.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubs.StubServer;
import testsupport.PlayableFiles;
import testsupport.Sdk;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class RecommenderTest {

    /**
     * hits() matches by prefix, so requests to this URL with any query string count too.
     */
    private static final String CONFIG_URL = "http://api-global.example/hutui_ads";

    private File root;
    private PlayableFiles files;
    private StubServer server;
    private Application app;
    private PlayableAdRecommender recommender;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Sdk.restartAnalytics();
        root = Files.createTempDirectory("stub").toFile();
        files = new PlayableFiles(root);
        server = StubServer.start(root);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (recommender != null) recommender.release();
        server.stop();
    }

    private long hits(String url) {
        return server.getRequests().stream().filter(r -> r.url.startsWith(url)).count();
    }

    /** Requests an ad and waits for its answer: "playableId" when loaded, "failed" when not. */
    private String request(int adType) {
        // Counting from the size before the call picks this request's answer even when earlier
        // answers are already there; a result for another user is recorded as "wrong user" so the
        // caller's equality check fails.
        int before = answers.size();
        recommender.requestAd("user1", adType, new PlayableAdRecommender.Listener() {
            public void onLoaded(AdResult result) {
                answers.add(result.userId.equals("user1") ? result.playableId : "wrong user");
            }

            public void onFailed(AdResult result) {
                answers.add("failed");
            }
        });
        assertTrue(Waits.until(() -> answers.size() > before));
        return answers.get(before);
    }

    @Test
    public void startDownloadsEverythingAndAWaitingRequestIsAnsweredOnceAnAdIsReady() throws Exception {
        files.ad("p1", 1, 1, 1, 5).ad("p2", 2, 2, 1, 5).config(3600);
        recommender = new PlayableAdRecommender(app, "aff");
        List<AdResult> loaded = new ArrayList<>();
        // This request is made before anything has downloaded, so it is answered only once p1 is
        // ready, and it keeps its own user ID "u7".
        recommender.requestAd("u7", 3, new PlayableAdRecommender.Listener() {
            public void onLoaded(AdResult result) {
                loaded.add(result);
            }

            public void onFailed(AdResult result) {
            }
        });
        assertTrue(Waits.until(() -> loaded.size() == 1 && recommender.hasAvailableAd(4)));
        assertEquals("p1", loaded.get(0).playableId);
        assertEquals("u7", loaded.get(0).userId);
        assertTrue(new File(loaded.get(0).adModel.resourcePath, "index.html").isFile());
        // The saved config carries savedTime, which aCachedConfigIsUsedUntilItExpires later
        // rewrites to force expiry.
        assertTrue(FileUtils.readText(SdkConfig.getConfigPath(app, "aff.json")).contains("\"savedTime\""));
        assertEquals("pp1", AnalysisController.getInstance().getState().productId);
        assertTrue(Waits.until(() -> server.getLogBodies().stream().anyMatch(b -> b.contains("_PA_CONFIG_OK") && b.contains("_PA_AD_IDS"))));

        // Now cached: answered at once, with nothing fetched again.
        long fetched = hits("http://api-global.example/");
        assertEquals("p1", request(3));
        assertEquals("p2", request(4));
        assertEquals(fetched, hits("http://api-global.example/"));
    }

    @Test
    public void recordedPlaysCapAnAdAndTheWeightedPickNeverTakesWeightZero() throws Exception {
        files.ad("p1", 1, 1, 5, 1).ad("p2", 3, 1, 0, 5).config(3600);
        recommender = new PlayableAdRecommender(app, "aff");
        // p2 may be ready first, and a request only p2 could answer fails: wait for p1.
        String p1 = PlayableFiles.hashName("p1");
        assertTrue(Waits.until(() -> new File(SdkConfig.getAdConfigPath(app, "p1.json")).isFile()
                && new File(SdkConfig.getResourcePath(app, p1), "index.html").isFile()));
        // Five requests all answered p1: requests alone do not use up its plays, and p2 is never
        // chosen.
        for (int i = 0; i < 5; i++) {
            assertEquals("p1", request(3));
        }
        recommender.recordPlay("p1");
        // One recorded play is saved into aff.json as playedTimes 1, after which no type 3 request
        // can be answered.
        assertTrue(Waits.until(() -> FileUtils.readText(SdkConfig.getConfigPath(app, "aff.json")).contains("\"playedTimes\":1")));
        assertEquals("failed", request(3));
    }

    @Test
    public void adTypesMatchAsTheConfigSays() throws Exception {
        // p1 (type 1) serves requests of type 3; p3 (type 3, whose playable is of type 2) serves
        // type 4 only, as the strict match inside its own config allows.
        files.ad("p1", 1, 1, 1, 5).ad("p3", 3, 2, 1, 5).config(3600);
        recommender = new PlayableAdRecommender(app, "aff");
        // Type 4 gets p3; type 3 gets p1 or fails, but across ten tries it never gets p3.
        assertTrue(Waits.until(() -> recommender.hasAvailableAd(3) && recommender.hasAvailableAd(4)));
        assertEquals("p3", request(4));
        for (int i = 0; i < 10; i++) {
            String answer = request(3);
            assertTrue(answer, answer.equals("p1") || answer.equals("failed"));
        }
    }

    @Test
    public void aTypeNoAdHasIsAnsweredFailedAfterTheRetries() throws Exception {
        files.ad("p1", 1, 1, 1, 5).config(3600);
        recommender = new PlayableAdRecommender(app, "aff");
        // request() returns only after the recommender gives up on a type that no downloaded ad
        // can serve.
        assertEquals("failed", request(4));
        assertFalse(recommender.hasAvailableAd(4));
    }

    @Test
    public void withoutAConfigEveryWaitingRequestFails() throws Exception {
        // EventLogger is started so that the _PA_CONFIG_FAIL event has somewhere to be uploaded;
        // no config file is served.
        EventLogger.init(app, "host", "c");
        recommender = new PlayableAdRecommender(app, "aff");
        assertEquals("failed", request(3));
        assertTrue(Waits.until(() -> server.getLogBodies().stream().anyMatch(b -> b.contains("_PA_CONFIG_FAIL"))));
        recommender.release();

        // An HTML page in the config's place is no config either.
        File html = new File(root, "api-global.example/hutui_ads");
        html.getParentFile().mkdirs();
        Files.writeString(html.toPath(), "<!DOCTYPE html><html><body>login</body></html>");
        recommender = new PlayableAdRecommender(app, "aff2");
        assertEquals("failed", request(3));
        // The HTML answer is rejected before saving, so no aff2.json is written.
        assertFalse(new File(SdkConfig.getConfigPath(app, "aff2.json")).exists());
    }

    @Test
    public void aCachedConfigIsUsedUntilItExpires() throws Exception {
        files.ad("p1", 1, 1, 1, 5).config(60);
        recommender = new PlayableAdRecommender(app, "aff");
        assertTrue(Waits.until(() -> recommender.hasAvailableAd(3)));
        recommender.release();
        recommender = new PlayableAdRecommender(app, "aff");
        Waits.settle();
        // Within the 60 s lifetime, a second recommender reads the saved config and does not fetch
        // it again.
        assertEquals(1, hits(CONFIG_URL));
        recommender.release();
        // Saved 61 s ago by the wall clock, which goes on across a reboot.
        String path = SdkConfig.getConfigPath(app, "aff.json");
        // Rewriting savedTime through JSONObject keeps the rest of the saved config; 61 000 ms
        // back is one second past the 60 s lifetime.
        FileUtils.writeText(new JSONObject(FileUtils.readText(path)).put("savedTime", System.currentTimeMillis() - 61_000).toString(), path);
        recommender = new PlayableAdRecommender(app, "aff");
        assertTrue(Waits.until(() -> hits(CONFIG_URL) == 2));
    }

    @Test
    public void adsWhoseNamesAreNoPlainFileNamesAreNotFetched() throws Exception {
        File config = new File(root, "api-global.example/hutui_ads");
        config.getParentFile().mkdirs();
        // The config is served Base64-encoded, and both the ad's ID and its file name contain
        // "../".
        Files.write(config.toPath(), Base64.getEncoder().encode(("{\"expireSeconds\":60,\"ads\":[{\"playableId\":\"../p1\","
                + "\"name\":\"../p1.zip\",\"url\":\"" + PlayableFiles.zipUrl("p1") + "\",\"adType\":1,\"weight\":1,"
                + "\"maxPlayTimes\":5}]}").getBytes()));
        recommender = new PlayableAdRecommender(app, "aff");
        assertEquals("failed", request(3));
        // Neither an ad config nor a zip is ever requested for that entry, and the request fails.
        assertEquals(0, server.getRequests().stream().filter(r -> r.url.contains("video_ads") || r.url.contains(".zip")).count());
    }
}
