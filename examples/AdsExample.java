/*
 * Builds everything the ads SDK fetches on start (a location answer, an ads config, a zipped
 * resource bundle and two images) as files under a temporary root, starts a stub server on that
 * root, and fills the app's meta-data before init. It then waits for the AB config and the
 * downloads to finish and prints what landed. Last, it walks every AdNetwork value, creates its
 * interstitial through the factory and passes it to showAd, which loads it and shows it only on
 * success. The one AdConfigItem is shared by all adapters, so only adUnitId changes between
 * networks.
 */
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.InnerAdActivity;
import com.beldedor.ads.adapter.AdEventListener;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.ads.adapter.config.AdConfigItem;
import com.beldedor.ads.adapter.interstitial.InterstitialAdapterFactory;
import com.beldedor.ads.adapter.interstitial.impl.BaseInterstitial;
import com.beldedor.ads.resource.ResourcePathHelper;
import com.beldedor.ads.tool.SpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;
import testsupport.PlayableFiles;
import testsupport.Waits;

/**
 * The host app's part for the ads SDK: manifest meta-data, a stub server with an IP-location
 * answer, an ads config, a resource bundle and two images; then init, the AB-testing config and
 * the downloads; then each of the 15 interstitial networks, created by the factory, loaded and
 * shown. Run: mvn -q test -Dtest=AdsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

    /**
     * Creates any missing parent folders first, so a path such as host/img/name can be written
     * straight into an empty root; an existing file is overwritten.
     */
    static File write(File root, String path, byte[] bytes) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Lowercase hex of the MD5 digest, 32 characters for any input; the config below gets these so
     * the hashes it lists come from the very bytes the server holds.
     */
    static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** A zip of one page, as the resource bundle is. */
    static byte[] zip(String name, String text) throws Exception {
        // Closing the ZipOutputStream through try-with-resources finishes the entry and writes the
        // zip's trailer, which must happen before toByteArray or the archive would be cut short.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * Loads the ad, shows it once loaded and prints each callback. An in-house ad opens
     * InnerAdActivity, which this plays the system's part for: it is created, tapped and closed.
     */
    static void showAd(Application app, BaseInterstitial ad, AdConfigItem config) {
        final String name = ad.getType();
        ad.setConfig(config);
        ad.setAdListener(new AdEventListener() {
            public void onDisplayed() {
                System.out.println(name + ": onDisplayed");
            }

            public void onClicked() {
                System.out.println(name + ": onClicked");
            }

            public void onClosed() {
                System.out.println(name + ": onClosed");
            }
        });
        // Two flags, because an error also ends the wait: answered stops the wait, and loaded
        // tells success from failure.
        AtomicBoolean loaded = new AtomicBoolean();
        AtomicBoolean answered = new AtomicBoolean();
        ad.load(new LoadCallback() {
            public void onLoaded() {
                System.out.println(name + ": onLoaded, ready " + ad.isReady());
                loaded.set(true);
                answered.set(true);
            }

            public void onError(int errorCode) {
                System.out.println(name + ": onError " + errorCode);
                answered.set(true);
            }
        });
        // Returns as soon as either callback has run; an ad that reports neither is left to Waits'
        // own limit.
        Waits.until(answered::get);
        // A failed load is only printed; show is never called for it.
        if (!loaded.get()) return;
        ad.show();
        Waits.settle();
        // Only an adapter that opens InnerAdActivity leaves a started intent here; other networks
        // give null and the block is skipped.
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened != null) {
            System.out.println(name + ": opens " + opened.getStringExtra("path"));
            // setup runs onCreate, which takes the listener InnerInterstitial stored and calls
            // onDisplayed.
            ActivityController<InnerAdActivity> activity = Robolectric.buildActivity(InnerAdActivity.class, opened).setup();
            // The event is an ACTION_UP at (1, 1) on the content view's first child, which is the
            // WebView; InnerAdActivity's touch listener turns it into onClicked.
            long now = SystemClock.uptimeMillis();
            ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0)
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            // destroy runs onDestroy, which calls onClosed, so an in-house ad prints all three
            // events in order.
            activity.pause().stop().destroy();
        }
    }

    @Test
    public void run() throws Exception {
        // Files go under host/path folders, matching the http URLs written into the configs below.
        File root = Files.createTempDirectory("ads-example").toFile();
        byte[] bundle = zip("index.html", "<html>ads</html>");
        byte[] banner = {1, 2, 3};
        byte[] icon = {4, 5};
        write(root, "ip-location.example/json", "{\"country\":\"US\"}".getBytes());
        write(root, "ads-global.example/res/bundle.zip", bundle);
        write(root, "ads-global.example/img/banner.png", banner);
        write(root, "ads-global.example/img/icon.png", icon);
        // The res entry gives the bundle's url, md5 and byte size, and the one item names the
        // banner and icon with their md5s; all hashes and the size come from the arrays written
        // above.
        write(root, "ads-global.example/ads_config", ("{\"res\":{\"url\":\"http://ads-global.example/res/bundle.zip\",\"md5\":\""
                + md5(bundle) + "\",\"size\":" + bundle.length + "},\"maxRetryTimes\":3,\"items\":[{"
                + "\"primaryUrl\":\"http://ads-global.example/img/banner.png\",\"primaryMd5\":\"" + md5(banner) + "\","
                + "\"secondaryUrl\":\"http://ads-global.example/img/icon.png\",\"secondaryMd5\":\"" + md5(icon) + "\"}]}").getBytes());
        // Adds the playable recommender's files, which the PLAYABLEADS_INNER pass of the loop
        // needs for the affkey set there.
        new PlayableFiles(root).ad("p1", 1, 1, 1, 5).config(3600);
        write(root, "abtest.example/abt_config", "{\"home_banner\":{\"group\":\"B\",\"interval\":30}}".getBytes());
        StubServer server = StubServer.start(root);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Bundle meta = new Bundle();
            meta.putString("BELDEDOR_PRODUCT_ID", "product1");
            meta.putString("BELDEDOR_CHANNEL_ID", "channel1");
            meta.putString("applovin.sdk.key", "applovin-key");
            // Set before init, so that reads of BELDEDOR_PRODUCT_ID, BELDEDOR_CHANNEL_ID and the
            // applovin key find these values.
            app.getApplicationInfo().metaData = meta;

            BeldedorAdsSdk.init(app);
            BeldedorAdsSdk.initAbtConfigJson("account1", false, 0, "tag", "1.0", 1, new String[] {"g1"});
            // All four conditions must hold at once: the AB value has arrived, the bundle's URL is
            // recorded as finished, and both images count as downloaded.
            assertTrue(Waits.until(() -> BeldedorAdsSdk.getAbtConfigString("home_banner") != null
                    && "http://ads-global.example/res/bundle.zip".equals(SpHelper.getString(app, "FINISH_RES_URL_KEY"))
                    && ResourcePathHelper.isDownloaded("http://ads-global.example/img/icon.png")
                    && ResourcePathHelper.isDownloaded("http://ads-global.example/img/banner.png")));
            System.out.println("zone: " + (BeldedorAdsSdk.sIsIpForeign ? "foreign" : "domestic"));
            System.out.println("AB config of home_banner: " + BeldedorAdsSdk.getAbtConfigString("home_banner"));
            System.out.println("res folder: " + Arrays.toString(ResourcePathHelper.getResDir().list()));
            System.out.println("image folder: " + Arrays.toString(ResourcePathHelper.getImageDir().list()));
            server.getRequests().forEach(r -> System.out.println("server got: " + r));

            // primaryUrl points at the banner that was just downloaded, so InnerInterstitial can
            // load; the other ids feed the networks that read them.
            AdConfigItem config = new AdConfigItem();
            config.primaryUrl = "http://ads-global.example/img/banner.png";
            config.adUnitId = "unit1";
            config.rewardedAdUnitId = "rewarded1";
            config.placementId = "12345";
            config.batmobiAppId = "bat1";
            config.inMobiAccountId = "account1";
            InterstitialAdapterFactory factory = new InterstitialAdapterFactory();
            for (AdNetwork network : AdNetwork.values()) {
                // The in-house playable ad takes the recommender's affkey from adUnitId.
                config.adUnitId = network == AdNetwork.PLAYABLEADS_INNER ? "affkey1" : "unit1";
                showAd(app, factory.createInterstitial(app, network.getName()), config);
            }
            // Prints whatever the factory returns for a name that no AdNetwork carries.
            System.out.println("unknown network: " + factory.createInterstitial(app, "unknown"));
        } finally {
            server.stop();
        }
    }
}
