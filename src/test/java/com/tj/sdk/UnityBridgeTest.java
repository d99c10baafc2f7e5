/*
 * Robolectric tests of the static TJ bridge classes that a Unity game calls: store review and
 * share intents, toast and quit dialog, meta-data and saved values, AppsFlyer, Google Play Games,
 * Google billing, analytics and sharing. They act on the UnityPlayerActivity built in setUp, whose
 * started intents nextStarted() reads, and they answer the game through UnityPlayer.messages as
 * strings like "TJSDK.<Class>_On<Result>(a|b|c)". setUp clears the static state these classes
 * keep, so results from one test do not reach the next.
 */
package com.tj.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.billing.UnpaidBillingService;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import stubs.StubServer;
import testsupport.Sdk;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * Each purchase reply is this prefix plus callback|action|result|detail and a closing bracket.
     */
    private static final String PAY = "TJSDK.TJGooglePurchase_OnPayResult(";

    private Application app;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        // These are static fields, so they outlive a test unless cleared here; the meta-data is
        // replaced with an empty bundle for the same reason.
        UnityPlayer.messages.clear();
        TJGooglePurchase._IInAppBillingService = null;
        TJGooglePurchase.RestoreList.clear();
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().metaData = new Bundle();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * Robolectric pops intents one at a time, oldest first, and returns null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void reviewShareToastAndQuitDialog() throws Exception {
        TJAndroid.ReviewApp();
        Intent review = nextStarted();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), review.getDataString());

        // An empty share text still opens a chooser that wraps an ACTION_SEND intent.
        TJAndroid.NativeShare("");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // A game's scripts call from the engine's thread.
        Thread engine = new Thread(() -> {
            TJAndroid.ShowMessage("hi");
            TJAndroid.QuitDialog();
        });
        engine.start();
        engine.join();
        // The toast and dialog appear only after the main looper is idled, as the calls made on
        // the engine thread hand their UI work to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void metaDataIntoUnityAndSavedData() {
        app.getApplicationInfo().metaData.putString("KEY", "value");
        assertEquals("value", TJAndroid.GetMetaID("KEY"));

        // Without TJSDK_UnityClassName the game activity is started; a named class overrides it,
        // and a name that does not resolve starts nothing.
        TJAndroid.IntoUnity(activity);
        assertEquals(UnityPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        app.getApplicationInfo().metaData.putString("TJSDK_UnityClassName", TJGooglePurchase_BillingActivity.class.getName());
        TJAndroid.IntoUnity(activity);
        assertEquals(TJGooglePurchase_BillingActivity.class.getName(), nextStarted().getComponent().getClassName());
        app.getApplicationInfo().metaData.putString("TJSDK_UnityClassName", "no.such.Activity");
        TJAndroid.IntoUnity(activity);
        assertNull(nextStarted());

        // One SaveData overload per value type; a missing key reads back as null for a string and
        // 0 for an int.
        TJAndroid.SaveData(activity, "s", "text");
        TJAndroid.SaveData(activity, "i", 7);
        TJAndroid.SaveData(activity, "f", 1.5f);
        TJAndroid.SaveData(activity, "b", true);
        assertEquals("text", TJAndroid.LoadDataString(activity, "s"));
        assertEquals(7, TJAndroid.LoadDataInt(activity, "i"));
        assertEquals(1.5f, TJAndroid.LoadDataFloat(activity, "f"), 0f);
        assertTrue(TJAndroid.LoadDataBoolean(activity, "b"));
        assertNull(TJAndroid.LoadDataString(activity, "absent"));
        assertEquals(0, TJAndroid.LoadDataInt(activity, "absent"));
    }

    @Test
    public void appsFlyerHearsInitAndPurchases() {
        // The phone-state permission and device ID are set before Init so that it can read
        // "imei1".
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("imei1");
        TJAppsFlyer.Init("dev", "app");
        TJAppsFlyer.PurchaseEvent("gems", 1.99f);
        AppsFlyerLib flyer = AppsFlyerLib.getInstance();
        assertEquals("dev", flyer.devKey);
        assertEquals("app", flyer.appId);
        assertEquals("imei1", flyer.imei);
        String event = flyer.events.get(flyer.events.size() - 1);
        // The last recorded event is the purchase, carrying revenue 1.99 and the SKU as content
        // ID.
        assertTrue(event, event.startsWith("af_purchase") && event.contains("af_revenue=1.99") && event.contains("af_content_id=gems"));
    }

    @Test
    public void googlePlayConnectsSubmitsAndShowsTheLeaderboard() {
        TJGooglePlay.Init();
        // A score sent before Connect is not recorded; after Connect, whose result arrives through
        // the main looper, a new score of 9 is.
        TJGooglePlay.SubmitScore("board", 5);
        assertFalse(Games.Leaderboards.scores.containsKey("board"));
        TJGooglePlay.Connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TJGooglePlay.IsConnected());
        assertTrue(UnityPlayer.messages.contains("TJSDK.TJGooglePlay_OnConnectResult(|onConnected|null)"));
        TJGooglePlay.SubmitScore("board", 9);
        assertEquals(Long.valueOf(9), Games.Leaderboards.scores.get("board"));
        TJGooglePlay.ShowLeaderboards("board");
        ShadowActivity.IntentForResult leaderboard = shadowOf(activity).getNextStartedActivityForResult();
        // The leaderboard screen is started for a result with request code 100 and the board ID as
        // an extra.
        assertEquals(100, leaderboard.requestCode);
        assertEquals("board", leaderboard.intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void purchaseWithTheUnpaidStoreEndsOutOfFlow() {
        // With no billing service bound yet, a purchase answers Error and a restore answers Failed
        // at once.
        TJGooglePurchase.Purchase("gems", "cb0");
        assertTrue(UnityPlayer.messages.contains(PAY + "cb0|Purchase|Error|)"));
        TJGooglePurchase.Restore();
        assertTrue(UnityPlayer.messages.contains(PAY + "|Restore|Failed|)"));

        Sdk.installStore();
        TJGooglePurchase.Init("key");
        // Idling lets the service connection made by Init complete before the purchase is tried.
        shadowOf(Looper.getMainLooper()).idle();
        TJGooglePurchase.Purchase("gems", "cb1");
        Intent billing = nextStarted();
        assertEquals(TJGooglePurchase_BillingActivity.class.getName(), billing.getComponent().getClassName());
        // Building and then destroying the billing activity without a result makes the purchase
        // answer "Failed|out flow".
        Robolectric.buildActivity(TJGooglePurchase_BillingActivity.class, billing).setup().destroy();
        assertTrue(UnityPlayer.messages.contains(PAY + "cb1|Purchase|Failed|out flow)"));
        TJGooglePurchase.Restore();
        assertTrue(UnityPlayer.messages.contains(PAY + "|Restore|Completed|)"));

        TJGooglePurchase.Dispose();
        // Dispose unbinds the same connection object that Init bound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(TJGooglePurchase._ServiceConnection));
    }

    /**
     * SHA1withRSA over the UTF-8 bytes, then Base64, matching what Init checks against the public
     * key it is given.
     */
    private static String sign(KeyPair keys, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * The developer payload is "pay_" plus the SKU, which is how the coins reply below is named.
     */
    private static String purchase(String sku, String token) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"developerPayload\":\"pay_" + sku + "\"}";
    }

    @Test
    public void ownedPurchasesAreVerifiedThenConsumedOrRestored() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        UnpaidBillingService store = Sdk.installStore();
        store.addOwnedPurchase("coins", purchase("coins", "t1"), sign(keys, purchase("coins", "t1")));
        // forged's signature is made over different data, so it does not match its own purchase;
        // gems has an empty purchase token.
        store.addOwnedPurchase("forged", purchase("forged", "t2"), sign(keys, purchase("other", "t2")));
        store.addOwnedPurchase("no_ads", purchase("no_ads", "t3"), sign(keys, purchase("no_ads", "t3")));
        store.addOwnedPurchase("gems", purchase("gems", ""), sign(keys, purchase("gems", "")));
        TJGooglePurchase.Init(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        shadowOf(Looper.getMainLooper()).idle();
        // Only no_ads and forged are restorable, and forged fails verification, so Restore reports
        // no_ads alone before Completed.
        TJGooglePurchase.SetRestoreList(0, new String[] {"no_ads", "forged"});

        TJGooglePurchase.Restore();
        assertEquals(List.of(PAY + "no_ads|Purchase|Restored|)", PAY + "|Restore|Completed|)"), UnityPlayer.messages);

        // coins is consumed and reported under its payload; gems fails to consume (no token), so
        // the reply for it carries null in place of the callback key; no_ads stays owned.
        UnityPlayer.messages.clear();
        TJGooglePurchase.Purchase("gems", "cb");
        assertEquals(List.of(PAY + "pay_coins|Purchase|Purchased|)", PAY + "null|Purchase|Purchased|)"), UnityPlayer.messages);
        // coins is gone from the owned list after being consumed; forged, no_ads and gems are
        // still owned.
        assertEquals(List.of("forged", "no_ads", "gems"),
                store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        // gems was already owned, so no billing activity is started for it.
        assertNull(nextStarted());

        UnityPlayer.messages.clear();
        TJGooglePurchase.Purchase("no_ads", "cb2");
        // no_ads is restorable and already owned, so buying it answers Purchased under the new
        // callback key at once.
        assertEquals(List.of(PAY + "cb2|Purchase|Purchased|)"), UnityPlayer.messages);
    }

    @Test
    public void holaAnalysisCallsReachTheAnalyticsUpload() throws Exception {
        Sdk.restartAnalytics();
        StubServer server = StubServer.start(Files.createTempDirectory("stub").toFile());
        try {
            TJHolaAnalysis.Init("p", "c");
            TJHolaAnalysis.SetPlayer("player7");
            TJHolaAnalysis.GuestLogin();
            TJHolaAnalysis.FacebookLogin("Ann", "tok");
            TJHolaAnalysis.LogPayment("{\"orderId\":\"o1\"}", "sig");
            TJHolaAnalysis.Log("plain");
            TJHolaAnalysis.Log("one", "a:1");
            TJHolaAnalysis.Log("pairs", "a:1`b:2");
            TJHolaAnalysis.Log("lead", "`c:3");
            TJHolaAnalysis.Count("counted");
            // Log values with no "`" stay a plain string ("a:1"), while values with "`" become a
            // JSON map, where a leading "`" leaves only c:3. Log with no value sends "null", and
            // Count sends "1". The login and player fields and the _PAY signature appear as
            // escaped JSON inside event values.
            String[] expected = {"{\"key\":\"plain\",\"value\":\"null\"}", "{\"key\":\"one\",\"value\":\"a:1\"}",
                    "\"key\":\"pairs\",\"value\":\"{", "\\\"b\\\":\\\"2\\\"", "{\"key\":\"lead\",\"value\":\"{\\\"c\\\":\\\"3\\\"}\"}",
                    "{\"key\":\"counted\",\"value\":\"1\"}", "\\\"type\\\":\\\"guest\\\"", "\\\"name\\\":\\\"Ann\\\"",
                    "\\\"player\\\":\\\"player7\\\"", "\"key\":\"_PAY\"", "\\\"signature\\\":\\\"sig\\\""};
            // The parts may arrive in different upload bodies, so they are searched in all bodies
            // joined together.
            assertTrue(Waits.until(() -> {
                String all = String.join("\n", server.getLogBodies());
                for (String part : expected) if (!all.contains(part)) return false;
                return true;
            }));
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareOpensTheChooserAndReportsCompletion() {
        // The image argument is empty; the shared text is the message and the URL joined by one
        // space, with the title as subject.
        new TJShareSDK().Share("k1", "Title", "Text", "", "http://game.example/");
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Text http://game.example/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(Looper.getMainLooper()).idle();
        // The completion reply is posted to the main looper, so it appears only after idle(), and
        // it starts with the share key "k1".
        assertTrue(UnityPlayer.messages.get(0).startsWith("TJSDK.TJShareSDK_OnShareResult(onComplete|k1|"));
    }
}
