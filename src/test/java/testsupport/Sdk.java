package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.manager.config.AdsConfigManager;
import com.beldedor.ads.manager.lifecycle.AdsLifecycleManager;
import com.beldedor.ads.resource.ResourceDownloader;
import com.beldedor.ads.tool.Helper;
import com.beldedor.analysis.controller.AnalysisController;
import com.beldedor.analysis.controller.SessionState;
import com.beldedor.analysis.network.NetworkMonitor;
import com.beldedor.analysis.service.core.ServiceManager;
import com.beldedor.analysis.session.queue.db.EventDbQueue;
import com.beldedor.analysis.session.queue.http.RequestManager;
import com.beldedor.analysis.util.prefs.PrefsUtil;
import com.android.vending.billing.UnpaidBillingService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The analytics SDK is a set of singletons: this ends the running one, as a process restart does,
 * and reads its database.
 */
public final class Sdk {

    private Sdk() {
    }

    public static void restartAnalytics() throws Exception {
        AnalysisController controller = AnalysisController.getInstance();
        if ((Boolean) get(AnalysisController.class, controller, "initialized")) {
            // A process ends after its uploads: an upload's result that reaches the controller
            // while the next start() builds its database would leave that database stuck. The
            // pause lets work already due end while the clock stands still; it may start another.
            Object queue = get(AnalysisController.class, controller, "eventUploader");
            RequestManager uploads = (RequestManager) get(EventDbQueue.class, queue, "requestManager");
            do {
                Waits.until(() -> !uploads.isBusy());
                Thread.sleep(100);
            } while (uploads.isBusy());
        }
        // The old instances stay, so work still running on their threads finds them.
        set(AnalysisController.class, AnalysisController.getInstance(), "initialized", false);
        set(AnalysisController.class, AnalysisController.getInstance(), "state", new SessionState());
        set(NetworkMonitor.class, null, "instance", null);
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        set(ServiceManager.class, ServiceManager.getInstance(), "initialized", false);
    }

    /** Ends the ads SDK as a process restart does (the analytics SDK under it too). */
    public static void restartAds() throws Exception {
        CountDownLatch drained = new CountDownLatch(1);
        Helper.runOnWorkThread(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
        restartAnalytics();
        set(BeldedorAdsSdk.class, null, "sInitTimestamp", 0L);
        set(BeldedorAdsSdk.class, null, "mReceiver", null);
        set(AdsLifecycleManager.class, AdsLifecycleManager.getInstance(), "ready", false);
        AdsLifecycleManager.getInstance().hasPendingLoad = false;
        AdsLifecycleManager.getInstance().hasPendingRequest = false;
        set(AdsConfigManager.class, null, "instance", null);
        set(ResourceDownloader.class, null, "instance", null);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Makes the billing stand-in the service that the Play Store's BIND intent reaches. */
    public static UnpaidBillingService installStore() {
        UnpaidBillingService store = new UnpaidBillingService();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** The first column of the first row of a query on the app's event database. */
    public static String query(String sql) {
        String name = "channelTable" + RuntimeEnvironment.getApplication().getPackageName() + ".db";
        String path = RuntimeEnvironment.getApplication().getDatabasePath(name).getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
