/*
 * Tests of SqlExecutor batching and of EventDbQueue trimming, run directly on SQLite databases
 * under Robolectric. insert() builds raw insert orders tagged with EventTable2 so that the
 * executor notifies that table's observer, and voidCall() wraps a lambda as an order run against
 * the executor's own database, which lets a test read counts in queue order. The second test fills
 * a table by hand, then has a queue with a disconnected session pick rows, and counts the result.
 */
package com.beldedor.analysis.session.queue.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldedor.analysis.db.DatabaseHelper;
import com.beldedor.analysis.order.DbOrder;
import com.beldedor.analysis.order.DbOrderFactory;
import com.beldedor.analysis.order.OrderCallback;
import com.beldedor.analysis.order.OrderType;
import com.beldedor.analysis.queue.SqlExecutor;
import com.beldedor.analysis.session.HttpSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {

    /**
     * The where suffix is appended to a count(*) query, and an empty string counts every row; the
     * cursor is closed by try-with-resources.
     */
    private static int count(SQLiteDatabase db, String where) {
        try (Cursor c = db.rawQuery("SELECT count(*) FROM EventTable2 " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * The key is pasted into the SQL text, and each row starts with sendState 1; setting table is
     * what ties the order to the EventTable2 observer.
     */
    private static DbOrder insert(String key) {
        DbOrder order = DbOrderFactory.sqlOrder("INSERT INTO EventTable2(key, sendState) VALUES ('" + key + "', 1)",
                OrderType.ALYDBOrderTypeInsertData);
        order.table = "EventTable2";
        return order;
    }

    /**
     * Only onExecute does work; the query and update callbacks are left empty because these orders
     * return nothing.
     */
    private static DbOrder voidCall(Consumer<SQLiteDatabase> body) {
        return DbOrderFactory.voidCallOrder(new OrderCallback() {
            public void onExecute(DbOrder order, SQLiteDatabase db) {
                body.accept(db);
            }

            public void onQuery(DbOrder order, com.beldedor.analysis.queue.QueryResult result) {
            }

            public void onUpdate(DbOrder order, boolean success) {
            }
        }, null);
    }

    @Test
    public void consecutiveInsertsShareOneTransactionAndOneNotice() {
        SqlExecutor executor = new SqlExecutor();
        executor.init(RuntimeEnvironment.getApplication(), "batch.db", 4);
        List<String> notices = new ArrayList<>();
        executor.registerObserver("EventTable2", notices::add);
        executor.addOrder(insert("a"));
        executor.addOrder(insert("b"));
        executor.addOrder(insert("c"));
        // Three inserts queued back to back run as one batch: one notice rather than three.
        assertTrue(Waits.until(() -> notices.size() == 1));

        // A failing statement rolls back the whole batch, and nobody is told.
        executor.addOrder(insert("d"));
        executor.addOrder(DbOrderFactory.sqlOrder("INSERT INTO NoSuchTable VALUES (1)", OrderType.ALYDBOrderTypeInsertData));
        // -1 marks "not run yet", since a count can never be negative; the count then shows only
        // a, b and c, as d was rolled back with the failing insert.
        int[] rows = {-1};
        executor.addOrder(voidCall(db -> rows[0] = count(db, "")));
        assertTrue(Waits.until(() -> rows[0] >= 0));
        assertEquals(3, rows[0]);
        assertEquals(1, notices.size());

        // A callback that throws ends neither the run nor the queue.
        executor.addOrder(voidCall(db -> {
            throw new IllegalStateException("callback fault");
        }));
        // An insert queued after the throwing callback still commits and brings the second notice.
        executor.addOrder(insert("e"));
        assertTrue(Waits.until(() -> notices.size() == 2));
    }

    @Test
    public void aPollTrimsToSixThousandLowestLevelFirstAndSendsTwoHundred() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "trim.db", null, 4).getWritableDatabase();
        db.beginTransaction();
        // 6250 rows: the first 300 at level 1 and the rest at level 5, with date equal to the
        // index (0 to 6249), all in one transaction.
        for (int i = 0; i < 6250; i++) {
            db.execSQL("INSERT INTO EventTable2(key, sendState, level, date) VALUES ('k', 1, ?, ?)",
                    new Object[] {i < 300 ? 1 : 5, i});
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        EventDbQueue queue = new EventDbQueue();
        queue.setSession(new HttpSession() {
            public boolean isConnected() {
                return false;
            }

            public void execute(OrderCallback callback, Object arg) {
            }

            public boolean isUserReady() {
                return true;
            }
        });
        // Trimming 6250 down to 6000 removes 250 rows, all taken from level 1 (300 − 250 = 50
        // left). The 200 marked sendState 2 are all level 5 with date 6050 or above, which are the
        // last 200 indices.
        queue.queryEvents(db);
        assertEquals(6000, count(db, ""));
        assertEquals(50, count(db, "WHERE level=1"));
        assertEquals(200, count(db, "WHERE sendState=2 AND level=5"));
        // The 200 sent first are the newest of the highest level.
        assertEquals(200, count(db, "WHERE sendState=2 AND date>=6050"));
    }
}
