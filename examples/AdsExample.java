import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.AdEventListener;
import com.beldedor.ads.adapter.LoadCallback;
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
import com.beldedor.ads.resource.ResourcePathHelper;
import com.beldedor.ads.tool.SpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;
import testsupport.Waits;

/**
 * The host app's part for the ads SDK: manifest meta-data, a stub server with an IP-location
 * answer, an ads config, a resource bundle and two images; then init, the AB-testing config and
 * the downloads. Run: mvn -q test -Dtest=AdsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

    static File write(File root, String path, byte[] bytes) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** A zip of one page, as the resource bundle is. */
    static byte[] zip(String name, String text) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    /** Loads the ad, shows it once loaded, and prints each callback. */
    static void showAd(final BaseInterstitial ad, AdConfigItem config) {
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
        ad.load(new LoadCallback() {
            public void onLoaded() {
                System.out.println(name + ": onLoaded, ready " + ad.isReady());
                ad.show();
            }

            public void onError(int errorCode) {
                System.out.println(name + ": onError " + errorCode);
            }
        });
        Waits.settle();
    }

    @Test
    public void run() throws Exception {
        File root = Files.createTempDirectory("ads-example").toFile();
        byte[] bundle = zip("index.html", "<html>ads</html>");
        byte[] banner = {1, 2, 3};
        byte[] icon = {4, 5};
        write(root, "ip-location.example/json", "{\"country\":\"US\"}".getBytes());
        write(root, "ads-global.example/res/bundle.zip", bundle);
        write(root, "ads-global.example/img/banner.png", banner);
        write(root, "ads-global.example/img/icon.png", icon);
        write(root, "ads-global.example/ads_config", ("{\"res\":{\"url\":\"http://ads-global.example/res/bundle.zip\",\"md5\":\""
                + md5(bundle) + "\",\"size\":" + bundle.length + "},\"maxRetryTimes\":3,\"items\":[{"
                + "\"primaryUrl\":\"http://ads-global.example/img/banner.png\",\"primaryMd5\":\"" + md5(banner) + "\","
                + "\"secondaryUrl\":\"http://ads-global.example/img/icon.png\",\"secondaryMd5\":\"" + md5(icon) + "\"}]}").getBytes());
        write(root, "abtest.example/abt_config", "{\"home_banner\":{\"group\":\"B\",\"interval\":30}}".getBytes());
        StubServer server = StubServer.start(root);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Bundle meta = new Bundle();
            meta.putString("BELDEDOR_PRODUCT_ID", "product1");
            meta.putString("BELDEDOR_CHANNEL_ID", "channel1");
            meta.putString("applovin.sdk.key", "applovin-key");
            app.getApplicationInfo().metaData = meta;

            BeldedorAdsSdk.init(app);
            BeldedorAdsSdk.initAbtConfigJson("account1", false, 0, "tag", "1.0", 1, new String[] {"g1"});
            assertTrue(Waits.until(() -> BeldedorAdsSdk.getAbtConfigString("home_banner") != null
                    && "http://ads-global.example/res/bundle.zip".equals(SpHelper.getString(app, "FINISH_RES_URL_KEY"))
                    && ResourcePathHelper.isDownloaded("http://ads-global.example/img/icon.png")
                    && ResourcePathHelper.isDownloaded("http://ads-global.example/img/banner.png")));
            System.out.println("zone: " + (BeldedorAdsSdk.sIsIpForeign ? "foreign" : "domestic"));
            System.out.println("AB config of home_banner: " + BeldedorAdsSdk.getAbtConfigString("home_banner"));
            System.out.println("res folder: " + Arrays.toString(ResourcePathHelper.getResDir().list()));
            System.out.println("image folder: " + Arrays.toString(ResourcePathHelper.getImageDir().list()));
            server.getRequests().forEach(r -> System.out.println("server got: " + r));

            AdConfigItem config = new AdConfigItem();
            config.adUnitId = "unit1";
            config.rewardedAdUnitId = "rewarded1";
            config.placementId = "12345";
            config.batmobiAppId = "bat1";
            config.inMobiAccountId = "account1";
            for (BaseInterstitial ad : new BaseInterstitial[] {new AdMobInterstitial(), AdMobRewardedInterstitial.getInstance(),
                    new FacebookInterstitial(), new FbnInterstitial(), new AppLovinInterstitial(), new BatmobiInterstitial(),
                    new InMobiInterstitial2(), new VungleInterstitial(), new PlayableAdsInterstitial(), new VkInterstitial(),
                    UnityInterstitial.create(app), MobvistaInterstitial.create(app), IronSourceInterstitial.create(app)}) {
                showAd(ad, config);
            }
        } finally {
            server.stop();
        }
    }
}
