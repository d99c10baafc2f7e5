/*
 * Runs DbOrders one at a time on a dedicated HandlerThread, against a database opened through
 * DatabaseHelper. addOrder appends to a shared list under the write lock and posts the worker with
 * a 50 ms delay, unless a run is already in progress or pending. The worker opens the database
 * lazily, then drains the list. A run of insert orders at the head is executed in one transaction,
 * followed by table-change notices. A query, void call, or update, reset or delete order is taken
 * singly, and its result goes to the order's callback. The scheduled and working flags decide
 * whether addOrder must post the worker again.
 */
package com.beldedor.analysis.queue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.beldedor.analysis.config.SdkConfig;
import com.beldedor.analysis.db.DatabaseHelper;
import com.beldedor.analysis.db.TableChangeListener;
import com.beldedor.analysis.util.Logger;
import com.beldedor.analysis.order.DbOrder;
import com.beldedor.analysis.order.OrderType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SqlExecutor implements DbExecutor {

    /**
     * Pending orders in arrival order. The worker always takes from index 0.
     */
    private List<DbOrder> orders;
    /**
     * addOrder holds the write lock and the worker holds the read lock around each access to the
     * list, so the two never touch it at the same time.
     */
    private ReadWriteLock rwLock;

    private Lock writeLock;

    private Lock readLock;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Set once getWritableDatabase returns a database. A failed open leaves it false, so the next
     * run tries again.
     */
    private boolean opened;
    /**
     * True from the moment addOrder posts the worker until the worker starts.
     */
    private boolean scheduled;
    /**
     * True while the worker drains the list. It goes back to false under the lock when the worker
     * finds the list empty.
     */
    private boolean working;
    /**
     * One listener per table name, created on first registration. While it is null, the insert
     * path skips collecting table names.
     */
    private Map<String, TableChangeListener> observers;
    private Handler mHandler;
    private Runnable worker = new Runnable() {
        @Override
        public void run() {
            // Cleared on entry. If the database cannot be opened, both flags stay false, so the
            // next addOrder posts the worker again and the open is retried.
            scheduled = false;
            if (!opened) {
                try {
                    // May create or upgrade the tables through DatabaseHelper; any exception is
                    // caught below.
                    database = dbHelper.getWritableDatabase();
                    opened = database != null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (opened) {
                ArrayList<DbOrder> insertLists = new ArrayList<>();
                working = true;
                boolean shouldLoop = true;
                while (shouldLoop) {
                    DbOrder target = null;
                    insertLists.clear();

                    // consecutive inserts at the head of the queue are batched into one transaction
                    readLock.lock();
                    if (orders.size() > 0) {
                        target = orders.get(0);
                        if (target.type == OrderType.ALYDBOrderTypeInsertData) {
                            boolean shouldBreak = false;
                            // For a list of insert, insert, query: both inserts move into
                            // insertLists, and the loop stops with target on the query, which
                            // stays in the list for the next pass. If the list runs empty,
                            // shouldBreak ends the scan with target null.
                            while (target.type == OrderType.ALYDBOrderTypeInsertData) {
                                insertLists.add(target);
                                orders.remove(target);
                                target = null;
                                if (orders.size() > 0) {
                                    target = orders.get(0);
                                } else {
                                    shouldBreak = true;
                                    break;
                                }
                            }

                            if (!shouldBreak && insertLists.size() == 0) {
                                orders.remove(target);
                            }
                        } else {
                            // A non-insert order is removed alone and handled after the lock is
                            // released.
                            orders.remove(target);
                        }
                    } else {
                        // An empty queue ends the run; clearing working under the lock lets an
                        // addOrder that comes after this check schedule again.
                        shouldLoop = false;
                        working = false;
                    }
                    // SQL runs outside the lock, so addOrder is never blocked by database work.
                    readLock.unlock();

                    if (shouldLoop) {
                        // When inserts were batched, a non-insert order held in target is not run
                        // here. It is still at the head of the list and is taken on the next pass.
                        if (insertLists.size() > 0) {
                            ArrayList<String> tables = null;
                            if (observers != null) {
                                tables = new ArrayList<>();
                            }
                            boolean transactionEnded = false;
                            // All batched inserts share one transaction. If any statement throws,
                            // setTransactionSuccessful is skipped and endTransaction rolls back
                            // the whole batch. Those orders were already removed from the list, so
                            // they are dropped.
                            database.beginTransaction();
                            try {
                                if (SdkConfig.debugLog) {
                                    Logger.log("开始插入数据：" + insertLists.size());
                                }
                                for (DbOrder order : insertLists) {
                                    // An order with empty SQL runs nothing, but its table is still
                                    // noted for notification.
                                    if (!TextUtils.isEmpty(order.sql)) {
                                        database.execSQL(order.sql);
                                    }
                                    // tables keeps each name once, so three inserts into
                                    // EventTable2 produce a single notice.
                                    if (observers != null &&
                                            !TextUtils.isEmpty(order.table) &&
                                            tables != null &&
                                            !tables.contains(order.table)
                                            ) {
                                        tables.add(order.table);
                                    }
                                }
                                database.setTransactionSuccessful();
                                // Ended before listeners run so they see committed rows;
                                // transactionEnded stops the catch from ending it a second time
                                // if a listener throws.
                                database.endTransaction();
                                transactionEnded = true;
                                if (SdkConfig.debugLog) {
                                    Logger.log("完成插入数据：" + insertLists.size());
                                }
                                // Listeners run on the worker thread, after the commit.
                                if (observers != null && tables.size() > 0) {
                                    for (String t : tables) {
                                        TableChangeListener observer = observers.get(t);
                                        if (observer != null) {
                                            observer.onTableChanged(t);
                                        }
                                    }
                                }
                                if (SdkConfig.debugLog) {
                                    Logger.log("====数据插入运行完成===");
                                }
                            } catch (Exception e) {
                                if (!transactionEnded) {
                                    database.endTransaction();
                                }
                                e.printStackTrace();
                            } finally {
                                insertLists.clear();
                            }
                        } else if (target != null) {
                            // A query order with empty SQL matches no branch and is dropped
                            // without a callback.
                            if (!TextUtils.isEmpty(target.sql) && target.type == OrderType.ALYDBOrderTypeQueryData) {
                                Cursor cursor = null;
                                try {
                                    cursor = database.rawQuery(target.sql, null);
                                    QueryResult rset = new QueryResult();
                                    rset.setCursor(cursor);
                                    // With a callback, the cursor is handed over open and the
                                    // callback closes it through QueryResult.close. Without a
                                    // callback, it is closed here.
                                    if (target.callback != null) {
                                        target.callback.onQuery(target, rset);
                                    } else if (cursor != null) {
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    // Also reached if onQuery throws; the cursor is then closed
                                    // here.
                                    e.printStackTrace();
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            } else if (target.type == OrderType.ALYDBOrderTypeExeVoidCall) {
                                if (target.callback != null) {
                                    try {
                                        // Gets the live database on the worker thread, so its work
                                        // is ordered with the other queued orders.
                                        target.callback.onExecute(target, database);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (!TextUtils.isEmpty(target.sql) && (target.type == OrderType.ALYDBOrderTypeUpdateData || target.type == OrderType.ALYDBOrderTypeResetSendState || target.type == OrderType.ALYDBOrderTypeDeleteData)) {
                                // Stays false if execSQL throws, so onUpdate reports true only
                                // when the statement completed.
                                boolean rc = false;
                                try {
                                    database.execSQL(target.sql);
                                    rc = true;
                                } catch (Exception e) {
                                    // a failure is reported to the callback
                                }
                                // Callback exceptions are caught, so one failing callback does not
                                // stop the drain loop.
                                if (target.callback != null) {
                                    try {
                                        target.callback.onUpdate(target, rc);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                working = false;
            }
        }
    };

    @Override
    public void init(Context context, String dbName, int dbVersion) {
        dbHelper = new DatabaseHelper(context, dbName, null, dbVersion);
        // Fair lock: waiting threads acquire it roughly in arrival order.
        rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
        orders = new ArrayList<>();
        // The worker runs on this thread's looper, so every order runs off the calling thread and
        // in sequence.
        HandlerThread thread = new HandlerThread("channelSDK");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    @Override
    public void addOrder(DbOrder order) {
        writeLock.lock();
        // DbOrder does not override equals, so only the same instance added twice is skipped.
        if (!orders.contains(order)) {
            orders.add(order);
        }
        // The flags are read under the write lock, which excludes the worker's check of an empty
        // list. Either the order is added before that check and the current run takes it, or it is
        // added after working was cleared and this call posts a new run.
        boolean isworking = working;
        boolean isscheduled = scheduled;
        writeLock.unlock();

        if (!isworking && !isscheduled) {
            scheduled = true;
            // Orders added within the 50 ms before the worker starts are already in the list, so
            // back-to-back inserts land in one transaction.
            mHandler.postDelayed(worker, 50);
        }
    }

    @Override
    public void registerObserver(String tableName, TableChangeListener observer) {
        // A null name or listener is ignored. A second listener for the same table replaces the
        // first.
        if (tableName != null && observer != null) {
            if (observers == null) {
                // A concurrent map, because the worker thread reads it while registrations may
                // come from another thread.
                observers = new ConcurrentHashMap<>();
            }
            observers.put(tableName, observer);
        }
    }
}
