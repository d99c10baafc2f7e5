/*
 * Moves stored event rows from the EventTable2 database table to the network in batches.
 * scheduleQuery adds a timestamped token and posts queryRunnable on the background handler. The
 * runnable drains the tokens and asks the HttpSession to run queryEvents with a database.
 * queryEvents trims the table, marks up to 200 sendable rows as in flight with sendState 2, and
 * hands them to the RequestManager. When a batch finishes, onRequestComplete deletes the rows that
 * were sent, or returns failed rows to sendState 1 with a fail time, and may schedule another
 * pass. setSession must be called before anything is queried, and the session must report the user
 * ready.
 */
package com.beldedor.analysis.session.queue.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldedor.analysis.config.SdkConfig;
import com.beldedor.analysis.util.Logger;
import com.beldedor.analysis.order.DbOrder;
import com.beldedor.analysis.order.OrderCallback;
import com.beldedor.analysis.queue.QueryResult;
import com.beldedor.analysis.session.EventSender;
import com.beldedor.analysis.session.HttpSession;
import com.beldedor.analysis.session.queue.AsyncQueue;
import com.beldedor.analysis.session.queue.http.Request;
import com.beldedor.analysis.session.queue.http.RequestListener;
import com.beldedor.analysis.session.queue.http.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventDbQueue
        extends AsyncQueue<EventRequest>
        implements RequestListener, EventSender {

    /**
     * Counts queryEvents passes. The trim step runs when the count is a multiple of 5 before it is
     * incremented, so it runs on the 1st, 6th, 11th pass and so on.
     */
    private int gcCounter;
    /**
     * Set by queryEvents when sendable rows remain beyond the batch just taken. onRequestComplete
     * reads it to decide whether to poll again.
     */
    private boolean hasMoreData;
    /**
     * True after a pass found the user not ready. While it is set, passes stop without asking
     * isUserReady again, until resume clears it.
     */
    private boolean userWaiting;
    /**
     * Latched once isUserReady returns true; it is only assigned while false, so it is never
     * cleared.
     */
    private boolean userReady;
    /**
     * Wall-clock time of the last dispatch to the session. It stays zero until the first dispatch,
     * which turns off the 20 ms spacing check.
     */
    private long lastRequestTime;
    /**
     * Sends batches and reports back through onRequestComplete; its pending count limits
     * scheduleQuery.
     */
    private RequestManager requestManager;
    /**
     * Session that supplies the database and readiness checks; null until setSession is called.
     */
    private HttpSession callback;

    /**
     * One pass on the handler thread: it checks user readiness, then takes one token at a time
     * until items is empty, and each token can lead to one database query.
     */
    private Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {
            boolean work = true;

            EventDbQueue.this.lockRead();
            // Clearing scheduled lets a later scheduleQuery post a fresh pass, while busy keeps it
            // from posting a duplicate during this one.
            EventDbQueue.this.scheduled = false;
            EventDbQueue.this.busy = true;
            EventDbQueue.this.unlockRead();

            // With a session set, work waits until isUserReady reports true. Queued requests stay
            // in items, and resume() clears userWaiting to try again.
            if (EventDbQueue.this.callback != null && !EventDbQueue.this.userReady) {
                if (!EventDbQueue.this.userWaiting) {
                    EventDbQueue.this.userReady = EventDbQueue.this.callback.isUserReady();
                }

                if (!EventDbQueue.this.userReady) {
                    EventDbQueue.this.userWaiting = true;
                    if (SdkConfig.debugLog) {
                        Logger.log("tryExeQueryRequest, userid，未获取");
                    }
                    work = false;
                }
            }
            while (work) {

                EventRequest request = null;
                EventDbQueue.this.lockRead();
                if (EventDbQueue.this.items.size() > 0) {
                    // Oldest token first.
                    request = EventDbQueue.this.items.remove(0);
                } else {
                    work = false;
                    // Cleared under the lock, so a scheduleQuery after this check posts a pass.
                    EventDbQueue.this.busy = false;
                }
                EventDbQueue.this.unlockRead();

                if (request != null) {
                    // Tokens made within 20 ms of the last dispatch are dropped, so a burst of
                    // scheduleQuery calls collapses into one query. For example, with a last
                    // dispatch at 1000, a token stamped 1015 gives dixtime 15 and is skipped. One
                    // stamped 990 gives -10, which is also skipped.
                    if (EventDbQueue.this.lastRequestTime > 0L && request.timestamp > 0L) {

                        long dixtime = request.timestamp - EventDbQueue.this.lastRequestTime;
                        if (Math.abs(dixtime) < 20L) {
                            if (SdkConfig.debugLog) {
                                Logger.log("tryExeQueryRequest, 两次请求的间隔时间太短, dxtime: "+dixtime);
                            }
                            continue;
                        }
                    }

                    if (EventDbQueue.this.callback != null) {
                        // Stamped at dispatch rather than at token creation, so later tokens are
                        // compared against this moment.
                        EventDbQueue.this.lastRequestTime = System.currentTimeMillis();

                        // The session runs this order and passes a database into onExecute; only
                        // onExecute does work here.
                        EventDbQueue.this.callback.execute(new OrderCallback() {
                            @Override
                            public void onQuery(DbOrder order, QueryResult set) {}

                            @Override
                            public void onExecute(DbOrder order, SQLiteDatabase db) {
                                EventDbQueue.this.queryEvents(db);
                            }

                            @Override
                            public void onUpdate(DbOrder order, boolean result) {}
                        }, null);
                    } else {
                        if (SdkConfig.debugLog) {
                            Logger.log("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
                        }
                    }
                }
            }
            // Also reached when the readiness check stopped the pass before the loop, so busy does
            // not stay set.
            EventDbQueue.this.lockRead();
            EventDbQueue.this.busy = false;
            EventDbQueue.this.unlockRead();
        }
    };

    /**
     * Registers itself as the listener, so batch results come back to onRequestComplete.
     */
    public EventDbQueue() {
        this.requestManager = new RequestManager();
        this.requestManager.setListener(this);
    }

    /**
     * Adds a token and posts a pass 10 ms later unless one is running or already posted. The call
     * is dropped when the manager has more than 16 pending requests; for example, 17 pending means
     * no token is added.
     */
    @Override
    public void scheduleQuery() {
        if( (this.requestManager == null) || (this.requestManager.getPendingCount() <= 16)) {
            lockWrite();
            this.items.add(EventRequest.create());
            boolean busing = this.busy;
            boolean existdelay = this.scheduled;
            unlockWrite();

            // The flags are read under the same lock the runnable uses to check items before it
            // clears busy. A pass that is still running therefore sees the new token, or has
            // already cleared busy so that a new pass is posted.
            if ((!busing) && (!existdelay)) {
                this.scheduled = true;
                this.mHandler.postDelayed(this.queryRunnable, 10L);
            }
        }
    }

    /**
     * Runs on the session's database thread with the database from onExecute; a null database
     * makes it do nothing.
     */
    void queryEvents(SQLiteDatabase db) {
        if (db != null) {
            if (SdkConfig.debugLog) {
                Logger.log("doQueryEventInDBThread callback");
            }

            int totalcount, count = 0;

            // One cutoff time is built into the where clause and reused by the count, trim and
            // select queries. For example, a row that failed 5000 ms before nowtime is excluded
            // from all three.
            long nowtime = System.currentTimeMillis();
            // Rows waiting to be sent that never failed or failed more than 10 seconds ago
            String where = " WHERE sendState='1' AND (failtime=0 OR " + nowtime + "-failtime>10*1000) ";
            String sql = "SELECT count(*) FROM EventTable2" + where;

            totalcount = count;
            QueryResult rset = new QueryResult();
            Cursor cursor = db.rawQuery(sql, null);
            rset.setCursor(cursor);

            // If the count query returns no row, count stays 0, so nothing is trimmed or selected
            // in this pass.
            if (rset.hasNext()) {
                rset.moveToFirst();
                totalcount = count= rset.getIntOrDefault(0, 0);

                if (SdkConfig.debugLog) {
                    Logger.log("doQueryEventInDBGcd, 当前表中总可发送的数据: " + count);
                }
            } else if (SdkConfig.debugLog) {
                Logger.log("doQueryEventInDBGcd, 检查统计表当前可发送的数据总量失败: " + sql);
            }
            rset.close();

            // Every fifth pass, trim the table down to 6000 sendable rows, dropping the lowest level and oldest first
            boolean check = this.gcCounter % 5 == 0;
            this.gcCounter += 1;
            if (check) {
                if (totalcount > 6000) {

                    // For example, 6500 sendable rows gives num 500, and the 500 sendable rows
                    // with the lowest level, then the oldest date, are deleted.
                    int num = totalcount - 6000;
                    if (SdkConfig.debugLog) {
                        Logger.log("doQueryEventInDBGcd, 准备删除 " + num + " 条数据");
                    }

                    sql = where + " ORDER  BY level ASC, date ASC LIMIT "+num+" OFFSET 0 ";

                    sql = "SELECT id FROM EventTable2" + sql;
                    String delSql = "Delete from EventTable2 WHERE ID in (" + sql + ")";
                    db.execSQL(delSql);

                    if (SdkConfig.debugLog) {
                        Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
                    }

                    // This recount covers the whole table, not only sendable rows. Count may then
                    // include rows in flight or rows still inside their retry wait.
                    sql = "SELECT count(*) FROM EventTable2";
                    QueryResult rset1 = new QueryResult();
                    cursor = db.rawQuery(sql, null);
                    rset1.setCursor(cursor);
                    if (rset1.hasNext()) {
                        rset1.moveToFirst();
                        totalcount = count =rset1.getIntOrDefault(0, 0);
                        rset1.close();
                        if (SdkConfig.debugLog)
                            Logger.log("doQueryEventInDBGcd, 删除后，剩余数: " + count);
                    }
                    else if (SdkConfig.debugLog) {
                        Logger.log("doQueryEventInDBGcd, 执行删除后查询语句失败: " + sql);
                    }
                }
            }

            if (count > 0) {
                if (check && SdkConfig.debugLog) {
                    Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + count);
                }
                // Takes up to 200 rows, highest level then newest first. At equal level and date,
                // rows with a lower failtime come first, so rows that never failed lead.
                sql = where + " ORDER  BY level DESC, date DESC, failtime ASC LIMIT " + 200 + "  OFFSET 0 ";
                sql = "SELECT ID,key,value FROM EventTable2" + sql;

                QueryResult rset1 = new QueryResult();
                cursor = db.rawQuery(sql, null);
                rset1.setCursor(cursor);
                if (rset1.hasNext())
                {
                    rset1.moveToFirst();

                    ArrayList<Map<String, Object>> list = new ArrayList<>();
                    rset1.moveToFirst();

                    // Collects the selected ids into a list shaped like "( 3,7,9 )" for the update
                    // below.
                    StringBuilder wherestr = new StringBuilder();
                    wherestr.append(" ( ");
                    while (rset1.hasNext())
                    {
                        HashMap<String, Object> maps = new HashMap<>();
                        maps.put("ID", rset1.getIntByName("ID"));
                        maps.put("key", rset1.getStringByName("key"));
                        maps.put("value", rset1.getStringByName("value"));
                        list.add(maps);
                        wherestr.append(rset1.getIntByName("ID")).append(",");
                        rset1.moveToNext();
                    }
                    rset1.close();

                    if (list.size() > 0)
                    {

                        // Removes the trailing comma; the list-size check guarantees that at least
                        // one id was appended.
                        wherestr.deleteCharAt(wherestr.length() - 1);
                        wherestr.append(" ) ");

                        if (SdkConfig.debugLog)
                        {
                            Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + list.size());
                            Logger.log("doQueryEventInDBGcd, 更新条件：" + wherestr);
                        }

                        // Mark the selected rows as being sent
                        String updateSql = "UPDATE EventTable2 set sendState='2' WHERE ID IN " + wherestr.toString();

                        db.execSQL(updateSql);
                        if (SdkConfig.debugLog) {
                            Logger.log("doQueryEventInDBGcd, 更新 sendState = 2 成功");
                        }
                        // Count becomes the number of rows left beyond this batch. For example,
                        // 350 sendable rows minus 200 taken leaves 150, which sets hasMoreData
                        // below.
                        count -= list.size();

                        this.requestManager.addEvents(list);
                    }
                    else if (SdkConfig.debugLog) {
                        Logger.log("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
                    }

                    if (SdkConfig.debugLog) {
                        Logger.log("doQueryEventInDBGcd, 第 " + this.gcCounter + " 次执行查询完毕.");
                    }

                    if (count > 0) {
                        this.hasMoreData = true;
                        // Polls again only when the manager is idle and the session is connected.
                        // Otherwise hasMoreData stays true, and onRequestComplete can schedule the
                        // follow-up.
                        if(!this.requestManager.isBusy()) {
                            if (this.callback.isConnected()) {
                                // Posts to the queue's handler, so scheduleQuery runs there after
                                // 10 ms instead of on this database thread.
                                this.mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventDbQueue.this.scheduleQuery();
                                    }
                                }, 10);
                            } else {
                                if (SdkConfig.debugLog) {
                                    Logger.log("网络未连接，放弃本次数据库轮循");
                                }
                            }
                        }
                    } else {
                        this.hasMoreData = false;
                    }
                }
            }
        }
    }

    @Override
    public void resume() {
        // Acts only after a pass stopped for an unready user. Clearing the flag makes the next
        // pass ask isUserReady again, and scheduleQuery queues that pass.
        if (this.userWaiting) {
            this.userWaiting = false;
            scheduleQuery();
        }
    }

    @Override
    public void setSession(HttpSession session) {
        // With a null session, passes skip the readiness check and only log instead of querying.
        this.callback = session;
    }

    @Override
    public void onRequestComplete(final Request request, final boolean success) {
        if (SdkConfig.debugLog) {
            Logger.log("requestComplete, [Request-" + request.id + "-P" + request.getPriority() + "] 等待异步执行, success: " + success);
        }

        if (this.callback != null) {
            this.callback.execute(new OrderCallback()
            {
                @Override
                public void onQuery(DbOrder order, QueryResult set) {}

                @Override
                public void onExecute(DbOrder order, SQLiteDatabase db)
                {
                    String ids;

                    // On success the id list held by the order is used; on failure the request's
                    // own id list is used.
                    String idList = (String)order.obj;

                    // Without an id list, no rows are deleted or reset, though a follow-up poll
                    // may still be scheduled below.
                    if ((request != null) && (idList != null))
                    {
                        if (success){
                            ids = idList;
                        }
                        else {
                            ids = request.getIdList();
                        }

                        // Strips one trailing comma for the IN clause, so "4,5,6," becomes
                        // "4,5,6"; an empty string is left as it is.
                        String idStr = ids.length() > 0 && ids.endsWith(",")
                                ? ids.substring(0, ids.length() - 1)
                                : ids;

                        String where = " WHERE ID IN (" + idStr + ")";

                        // Failed rows go back to the send queue, sent rows are removed
                        if (!success) {
                            EventDbQueue.this.resetEvents(db, where);
                        } else {
                            EventDbQueue.this.deleteEvents(db, where);
                        }
                    }

                    if (SdkConfig.debugLog) {
                        Logger.log("requestComplete, 是否需要轮询数据：" + ((EventDbQueue.this.hasMoreData) ? "YES" : "NO"));
                    }

                    // Polls again when more rows are known and the manager is idle, or whenever
                    // nothing is running in the manager. This way the table is checked once the
                    // in-flight batches are done.
                    if (((EventDbQueue.this.hasMoreData) && (!EventDbQueue.this.requestManager.isBusy())) || (EventDbQueue.this.requestManager.getRunningCount() == 0))
                    {

                        if (SdkConfig.debugLog) {
                            Logger.log("requestComplete, httpSession不是很繁忙，仍然偿试轮询");
                        }

                        // Called from the database callback; scheduleQuery only queues a token and
                        // posts to the handler.
                        scheduleQuery();
                    }
                }

                @Override
                public void onUpdate(DbOrder order, boolean result) {}
            }, request.getOrderData());
        }
    }

    /**
     * Returns rows to sendState 1 with failtime set to now. queryEvents then skips them until 10
     * seconds have passed; for example, rows reset at time T become selectable after T+10000.
     */
    private void resetEvents(SQLiteDatabase db, String wherestr)
    {
        if (SdkConfig.debugLog) {
            Logger.log("doResetEventInDBGcd， 更新条件: " + wherestr);
        }

        long nowtime = System.currentTimeMillis();

        String updateSql = "UPDATE  EventTable2 set sendState='1',failtime= " + nowtime + wherestr;
        db.execSQL(updateSql);

        if (SdkConfig.debugLog) {
            Logger.log("doResetEventInDBGcd, 更新 sendState = 1 完成");
        }
    }

    /**
     * Removes rows whose batch was reported sent.
     */
    private void deleteEvents(SQLiteDatabase db, String wherestr)
    {
        if (SdkConfig.debugLog) {
            Logger.log("doDeleteEventInDBGcd， 删除条件：" + wherestr);
        }

        String delSql = "DELETE FROM  EventTable2" + wherestr;
        db.execSQL(delSql);

        if (SdkConfig.debugLog) {
            Logger.log("doDeleteEventInDBGcd, 删除 完成");
        }
    }

    /**
     * Delegates to the session, so setSession must have been called first.
     */
    @Override
    public boolean isConnected() {
        return this.callback.isConnected();
    }
}
