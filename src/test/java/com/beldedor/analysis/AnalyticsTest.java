/*
 * End-to-end Robolectric tests of the analytics SDK against a StubServer that answers each URL
 * from a file under a temporary root. EventLogger.init fetches a user ID from the register URL and
 * a key config from tracking_sdk_conf.lua; logged events are stored in EventTable2, uploaded to
 * the log URL, and deleted once uploaded. Each test restarts the analytics SDK and starts a new
 * server over a new directory, stopping it in tearDown. Uploads run on background threads, so
 * assertions poll with Waits.until, and Sdk.query reads the event table directly.
 */
package com.beldedor.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;

import com.beldedor.analysis.config.EventLogger;
import com.beldedor.analysis.controller.AnalysisController;
import com.beldedor.analysis.network.NetworkMonitor;
import com.hola.sdk.GetUerIdListener;
import com.statistics.referrer.ReferrerReceiver;
import com.statistics.referrer.StatisticsTasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;
import testsupport.Sdk;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Host plus path without a scheme: registerRequests matches the end of a request URL, while
     * the log lookup matches any part of it, so a query string may follow.
     */
    private static final String REGISTER = "a.sta.tracker-one.example/userRegister";
    private static final String LOG = "c.sta.tracker-one.example/log";

    private File root;
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        Sdk.restartAnalytics();
        root = Files.createTempDirectory("stub").toFile();
        server = StubServer.start(root);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The file's path under root mirrors the URL's host and path, which is how the server finds an
     * answer; parent folders are created first, and a later call overwrites the file.
     */
    private void serve(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * init passes product "p1" and channel "c1"; the user ID arrives asynchronously, so the method
     * polls until it is non-empty and fails the test if it never is.
     */
    private void startAndWaitForUserId() {
        EventLogger.init(context, "p1", "c1");
        assertTrue(Waits.until(() -> !TextUtils.isEmpty(EventLogger.getUserId())));
    }

    /**
     * A plain substring match over every upload body; callers that pass quoted text match JSON
     * tokens rather than loose words.
     */
    private boolean uploaded(String text) {
        return server.getLogBodies().stream().anyMatch(b -> b.contains(text));
    }

    private long registerRequests() {
        return server.getRequests().stream().filter(r -> r.url.endsWith(REGISTER)).count();
    }

    @Test
    public void initFetchesUserIdAndConfigThatSurviveARestart() throws Exception {
        // Three keys: "closed" with open "0", "opened" with open "1", and "bare" with no open
        // field. The asserts below show that a key absent from the config counts as open, while a
        // listed key without open "1" counts as closed.
        serve("i.tracker-one.example/tracking_sdk_conf.lua",
                "{\"config_ver\":\"2\",\"keys\":{\"closed\":{\"open\":\"0\"},\"opened\":{\"open\":\"1\"},\"bare\":{}}}");
        startAndWaitForUserId();
        String userId = EventLogger.getUserId();
        AnalysisController controller = AnalysisController.getInstance();
        assertFalse(controller.isSqlKeyOpen("closed"));
        assertFalse(controller.isSqlKeyOpen("bare"));
        assertTrue(controller.isSqlKeyOpen("opened"));
        assertTrue(controller.isSqlKeyOpen("unnamed"));
        // The startup "_CI" event is uploaded, and the table then empties, so uploaded rows are
        // deleted.
        assertTrue(Waits.until(() -> uploaded("\"_CI\"")));
        assertTrue(Waits.until(() -> "0".equals(Sdk.query("SELECT count(*) FROM EventTable2"))));
        // The channel database file name embeds the package name.
        assertTrue(Files.exists(context.getDatabasePath("channelTable" + context.getPackageName() + ".db").toPath()));

        // A restart keeps the user id and the saved config, though the server has none now.
        Files.delete(new File(root, "i.tracker-one.example/tracking_sdk_conf.lua").toPath());
        // The second init reads the saved config, as "closed" stays closed with no file served,
        // and it reuses the stored user ID: registerRequests still counts one in total.
        Sdk.restartAnalytics();
        EventLogger.init(context, "p1", "c1");
        assertTrue(Waits.until(() -> !AnalysisController.getInstance().isSqlKeyOpen("closed")));
        assertEquals(userId, EventLogger.getUserId());
        assertEquals(1, registerRequests());
        // The queue drops a poll made within 20 ms of the startup poll: let that time pass first.
        Waits.settle();
        // "closed" is logged next to a normal key; once after_restart has gone up, "closed" has
        // still not, so events for closed keys are never uploaded.
        EventLogger.logKeyEvent("closed");
        EventLogger.logKeyEvent("after_restart");
        assertTrue(Waits.until(() -> uploaded("after_restart")));
        assertFalse(uploaded("\"closed\""));
    }

    @Test
    public void eachKindOfEventIsUploadedWithCommonParamsAndExtrasThenDeleted() throws Exception {
        startAndWaitForUserId();
        // Extras are set before logging and show up in each upload as an "extra" object.
        EventLogger.setExtra(Collections.singletonMap("level", "9"));
        EventLogger.logKeyEvent("k_key");
        // The string value is trimmed to "text", while an all-blank value, like the empty map
        // below, produces no upload at all.
        EventLogger.logStringEvent("k_string", " text ");
        EventLogger.logStringEvent("k_blank", "   ");
        EventLogger.logMapEvent("k_map", Map.of("a", "1"));
        EventLogger.logMapEvent("k_empty_map", Collections.emptyMap());
        EventLogger.logListEvent("k_list", List.of(Map.of("b", "2")));
        EventLogger.count("k_count");
        assertTrue(Waits.until(() -> uploaded("k_count") && uploaded("k_list") && uploaded("k_key")
                && uploaded("k_string") && uploaded("k_map")));
        assertTrue(uploaded("{\"key\":\"k_string\",\"value\":\"text\"}"));
        // A map value is sent as a JSON string inside "value", hence the escaped quotes.
        assertTrue(uploaded("{\"key\":\"k_map\",\"value\":\"{\\\"a\\\":\\\"1\\\"}\"}"));
        assertTrue(uploaded("\"extra\":{\"level\":\"9\"}"));
        assertFalse(uploaded("k_blank"));
        assertFalse(uploaded("k_empty_map"));
        // The first log request's URL carries the common query parameters: user ID, product,
        // channel, a version code and ver=3005.
        String url = server.getRequests().stream().filter(r -> r.url.contains(LOG)).findFirst().get().url;
        assertTrue(url, url.contains("userId=" + EventLogger.getUserId()) && url.contains("pid=p1")
                && url.contains("cid=c1") && url.contains("vc=") && url.contains("ver=3005"));
        assertTrue(Waits.until(() -> "0".equals(Sdk.query("SELECT count(*) FROM EventTable2"))));

        EventLogger.clearExtra();
        assertTrue(EventLogger.getExtraMap().isEmpty());
    }

    @Test
    public void aRefusedUploadGoesBackToSendStateOneWithFailtime() throws Exception {
        // Answering the log URL with {"content":"busy"} makes the upload count as refused; the row
        // stays in the table with sendState 1 and a failtime above zero instead of being deleted.
        serve(LOG, "{\"content\":\"busy\"}");
        startAndWaitForUserId();
        EventLogger.logKeyEvent("refused");
        assertTrue(Waits.until(() -> uploaded("refused")
                && "1".equals(Sdk.query("SELECT sendState FROM EventTable2 WHERE key='refused' AND failtime>0"))));
    }

    @Test
    public void userIdListenersHearTheIdAndEachNewOne() throws Exception {
        List<String> heard = new ArrayList<>();
        // Listeners registered after init hear the ID once it arrives; the one unregistered before
        // that never hears anything.
        GetUerIdListener listener = heard::add;
        GetUerIdListener removed = id -> heard.add("removed " + id);
        EventLogger.init(context, "p1", "c1");
        EventLogger.registGetUserIdListener(listener);
        EventLogger.registGetUserIdListener(removed);
        EventLogger.unregistGetUserIdListener(removed);
        assertTrue(Waits.until(() -> heard.size() == 1));
        String first = heard.get(0);

        // Setting the same ID again, and then an empty one, adds no entry; only the change to
        // "other" is reported, and a listener registered later is told the current ID at once.
        AnalysisController.getInstance().setUserId(first);
        AnalysisController.getInstance().setUserId("");
        AnalysisController.getInstance().setUserId("other");
        EventLogger.registGetUserIdListener(id -> heard.add("late " + id));
        assertEquals(List.of(first, "other", "late other"), heard);
    }

    @Test
    public void theUserIdIsAskedForAgainWhenTheNetworkReturns() throws Exception {
        // "{}" at the register URL yields no user ID, so the first request leaves the ID empty.
        serve(REGISTER, "{}");
        EventLogger.init(context, "p1", "c1");
        assertTrue(Waits.until(() -> registerRequests() == 1));
        // The server counts a request before it reads the answer file: let the fetch end first.
        CountDownLatch answered = new CountDownLatch(1);
        // The handler runs its tasks in order, so when this posted countdown runs, the fetch
        // queued before it has finished.
        AnalysisController.getInstance().getHandler().post(answered::countDown);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // Removing the file changes the server's answer for the second request, which is the one
        // that yields a user ID.
        Files.delete(new File(root, REGISTER).toPath());
        // Robolectric delivers the connectivity broadcast to registered receivers once the main
        // looper is idled; that delivery is what triggers the second register request.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Waits.until(() -> !TextUtils.isEmpty(EventLogger.getUserId())));
        assertEquals(2, registerRequests());
    }

    @Test
    public void aMonitorRegisteredAgainHearsTheNetwork() {
        // NetworkMonitor is a singleton. The callback is added before register, and after an
        // unregister and a second register one broadcast gives exactly one call, with connected
        // true.
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        List<Boolean> heard = new ArrayList<>();
        monitor.addCallback((connected, wifi) -> heard.add(connected));
        monitor.register(context);
        monitor.unregister(context);
        assertFalse(monitor.isRegistered());
        monitor.register(context);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), heard);
    }

    @Test
    public void anInstallReferrerIsLoggedOnceAUserIdExists() throws Exception {
        // The referrer arrives before init, when no user ID exists yet; it is uploaded only after
        // init obtains one.
        new ReferrerReceiver().onReceive(context,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        EventLogger.init(context, "p1", "c1");
        assertTrue(Waits.until(() -> uploaded("utm_source=shop")));
        Waits.settle();
        // Starting the getter task again, and waiting for a later event's upload, proves that the
        // referrer still went up in only one body.
        StatisticsTasks.startGetterTask();
        EventLogger.logKeyEvent("later");
        assertTrue(Waits.until(() -> uploaded("later")));
        assertEquals(1, server.getLogBodies().stream().filter(b -> b.contains("utm_source=shop")).count());
    }
}
