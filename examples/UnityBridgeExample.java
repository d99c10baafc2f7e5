/*
 * Plays the game's side of the Unity bridge: it sets meta-data and a phone-state permission,
 * builds UnityPlayerActivity, then calls each TJ static area in turn (app helpers, AppsFlyer,
 * Google Play games, billing, sharing, analytics). Between groups, printStarted runs the main
 * looper and drains every activity intent started on the shared activity. Billing's screen is
 * built by hand from its intent, and the analytics part waits until the stub server has received
 * the logged level_up event before printing the bodies.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.tj.sdk.TJAndroid;
import com.tj.sdk.TJAppsFlyer;
import com.tj.sdk.TJGooglePlay;
import com.tj.sdk.TJGooglePurchase;
import com.tj.sdk.TJGooglePurchase_BillingActivity;
import com.tj.sdk.TJHolaAnalysis;
import com.tj.sdk.TJShareSDK;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;
import testsupport.Sdk;
import testsupport.Waits;

/**
 * Unity's part: builds UnityPlayerActivity, then calls the TJ statics as a game's scripts would,
 * printing each UnitySendMessage (the stand-in prints them) and each activity started.
 * Run: mvn -q test -Dtest=UnityBridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeExample {

    /**
     * Set once in run and read by printStarted, so printStarted must not be called before the
     * activity is built.
     */
    private UnityPlayerActivity activity;

    private void printStarted() {
        // Runs the work posted to the main looper first, so activities started from posted work
        // are queued before the drain.
        shadowOf(Looper.getMainLooper()).idle();
        // Pops intents until none is left, so each started activity is printed once, in start
        // order.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A wrapped EXTRA_INTENT, as a chooser carries, is printed after its outer intent.
            System.out.println("started: " + i + (i.hasExtra(Intent.EXTRA_INTENT) ? " around " + i.getParcelableExtra(Intent.EXTRA_INTENT) : ""));
        }
    }

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(Files.createTempDirectory("unity-example").toFile());
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        // An empty class name is stored as it is.
        meta.putString("TJSDK_UnityClassName", "");
        meta.putString("HOLA_PRODUCT_ID", "product1");
        app.getApplicationInfo().metaData = meta;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Sdk.installStore();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        TJAndroid.ReviewApp();
        TJAndroid.NativeShare("");
        TJAndroid.ShowMessage("hello");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        TJAndroid.QuitDialog();
        // Reads the latest dialog, the one QuitDialog just showed.
        System.out.println("dialog showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The negative button dismisses the quit dialog, so the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        System.out.println("product id: " + TJAndroid.GetMetaID("HOLA_PRODUCT_ID"));
        TJAndroid.IntoUnity(activity);
        TJAndroid.SaveData(activity, "coins", 42);
        System.out.println("coins: " + TJAndroid.LoadDataInt(activity, "coins"));
        printStarted();

        TJAppsFlyer.Init("devkey", "app-id");
        TJAppsFlyer.PurchaseEvent("gem_pack", 0.99f);
        System.out.println("AppsFlyer: " + AppsFlyerLib.getInstance().devKey + " " + AppsFlyerLib.getInstance().events);

        TJGooglePlay.Init();
        TJGooglePlay.Connect();
        // Lets work posted by Connect run before the score is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        TJGooglePlay.SubmitScore("board1", 1200);
        TJGooglePlay.ShowLeaderboards("board1");
        printStarted();

        // One purchase before Init and one after, so both paths run.
        TJGooglePurchase.Purchase("gem_pack", "cb0");
        TJGooglePurchase.Init("MIIB");
        shadowOf(Looper.getMainLooper()).idle();
        TJGooglePurchase.SetRestoreList(0, new String[] {"no_ads"});
        TJGooglePurchase.Purchase("gem_pack", "cb1");
        // Takes the next intent started on the activity and treats it as the billing screen, which
        // is then built and destroyed at once.
        Intent billing = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + billing);
        Robolectric.buildActivity(TJGooglePurchase_BillingActivity.class, billing).setup().destroy();
        TJGooglePurchase.Restore();
        TJGooglePurchase.Dispose();

        new TJShareSDK().Share("share1", "title", "text", "", "http://game.example/");
        printStarted();

        TJHolaAnalysis.Init("product1", "channel1");
        TJHolaAnalysis.SetPlayer("player1");
        TJHolaAnalysis.GuestLogin();
        TJHolaAnalysis.Log("level_up", "level:2`stars:3");
        TJHolaAnalysis.Count("play");
        // Its result is not checked; the bodies are printed either way.
        Waits.until(() -> server.getLogBodies().stream().anyMatch(b -> b.contains("level_up")));
        server.getLogBodies().forEach(b -> System.out.println("analytics server received: " + b));
        server.stop();
    }

}
