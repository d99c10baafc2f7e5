/*
 * Writes an analytics config under the tracker's host folder and starts a stub server on it, then
 * starts EventLogger and waits for a user id. After that it sets an extra map and logs one event
 * of each kind, plus a count and a key that the config closes. It waits until a received body
 * mentions the count and prints every body the server got.
 */
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.analysis.config.EventLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import stubs.StubServer;
import testsupport.Waits;

/**
 * The host app's part: starts the analytics SDK against the stub server, logs one event of each
 * kind and prints what the server received. Run: mvn -q test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void run() throws Exception {
        File root = Files.createTempDirectory("analytics-example").toFile();
        // The config sets config_ver 7 and gives closed_key an open value of "0".
        File conf = new File(root, "i.tracker-one.example/tracking_sdk_conf.lua");
        conf.getParentFile().mkdirs();
        Files.writeString(conf.toPath(), "{\"config_ver\":\"7\",\"keys\":{\"closed_key\":{\"open\":\"0\"}}}");
        StubServer server = StubServer.start(root);
        try {
            Context context = RuntimeEnvironment.getApplication();
            EventLogger.init(context, "product1", "channel1");
            EventLogger.registGetUserIdListener(userId -> System.out.println("user id: " + userId));
            // The config is applied before the user id arrives, so closed_key is dropped.
            assertTrue(Waits.until(() -> !TextUtils.isEmpty(EventLogger.getUserId())));
            // The extra map is set before any event is logged, so every event below is logged
            // after it.
            EventLogger.setExtra(Collections.singletonMap("level", "3"));
            EventLogger.logKeyEvent("open_shop");
            EventLogger.logStringEvent("buy", "sword");
            EventLogger.logMapEvent("fight", Map.of("boss", "dragon", "result", "win"));
            EventLogger.logListEvent("bag", Collections.singletonList(Map.of("item", "potion")));
            EventLogger.count("login");
            EventLogger.logKeyEvent("closed_key");

            // Waits only for the body with the login count; the other events may come in the same
            // body or in earlier ones.
            assertTrue(Waits.until(() -> server.getLogBodies().stream().filter(b -> b.contains("login")).count() > 0));
            for (String body : server.getLogBodies()) {
                System.out.println("server received: " + body);
            }
        } finally {
            server.stop();
        }
    }
}
