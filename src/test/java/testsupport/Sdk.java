package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldedor.analysis.controller.AnalysisController;
import com.beldedor.analysis.network.NetworkMonitor;
import com.beldedor.analysis.service.core.ServiceManager;
import com.beldedor.analysis.util.prefs.PrefsUtil;
import com.android.vending.billing.UnpaidBillingService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The analytics SDK is a set of singletons: this ends the running one, as a process restart does,
 * and reads its database.
 */
public final class Sdk {

    private Sdk() {
    }

    public static void restartAnalytics() throws Exception {
        set(AnalysisController.class, null, "instance", null);
        set(NetworkMonitor.class, null, "instance", null);
        set(PrefsUtil.class, null, "prefs", null);
        set(ServiceManager.class, ServiceManager.getInstance(), "initialized", false);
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
