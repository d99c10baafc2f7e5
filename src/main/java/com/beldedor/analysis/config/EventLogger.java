/*
 * Static entry point that passes SDK startup, event logging, user-id listeners and extra
 * parameters through to the AnalysisController singleton. Each logging method first queues a "_CI"
 * client-time event whenever the controller's shouldCheckin returns true. It then builds an
 * AnalysisEvent only when isSqlKeyOpen accepts the key, and hands it to insertEvent. Values are
 * formatted through EventFactory, and an input that is non-empty but formats to an empty string
 * drops the event. The extra map lives on the controller's shared state and is created lazily as a
 * ConcurrentHashMap.
 */
package com.beldedor.analysis.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.beldedor.analysis.controller.AnalysisController;
import com.beldedor.analysis.event.EventFactory;
import com.beldedor.analysis.event.AnalysisEvent;
import com.beldedor.analysis.event.EventLevel;
import com.beldedor.analysis.queue.QueryResult;
import com.beldedor.analysis.order.DbOrder;
import com.beldedor.analysis.order.DbOrderFactory;
import com.beldedor.analysis.order.OrderCallback;
import com.beldedor.analysis.util.AppUtil;
import com.beldedor.analysis.util.Logger;
import com.hola.sdk.GetUerIdListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventLogger {
    /**
     * 初始化SDK函数
     * @param context 你的applicationContext
     * @param gameCode 游戏ID
     * @param channelCode 渠道ID
     */
    public static void initWithForeign(Context context, String gameCode, String channelCode, boolean isForeign) {
        // isForeign is passed through unchanged; init below makes the same call with it fixed to
        // true.
        AnalysisController.getInstance().start(context, gameCode, channelCode, isForeign);
    }

    /**
     * 初始化SDK函数
     * @param context 你的applicationContext
     * @param gameCode 游戏ID
     * @param channelCode 渠道ID
     */
    public static void init(Context context, String gameCode, String channelCode) {
        AnalysisController.getInstance().start(context, gameCode, channelCode, true);
    }

    /**
     * 统计事件。
     * @param key 统计event
     */
    public static void logKeyEvent(String key) {

        // The check-in runs before the key gate, so a "_CI" event can be queued even when the key
        // itself is closed and nothing else is recorded.
        if (AnalysisController.getInstance().shouldCheckin()) {
            logClientTime();
        }

        if (AnalysisController.getInstance().isSqlKeyOpen(key)) {

            // Key events carry only the key: the payload is null and the priority is high.
            AnalysisEvent evt = EventFactory.createEvent(key, SdkConfig.EVENT_TYPE_KEY, EventLevel.ALYEventLevel_High_Prority, null);
            AnalysisController.getInstance().insertEvent(evt);
        }
    }

    /**
     * 统计事件。自带一个String类型的参数
     * @param key 统计event
     * @param comment 附带comment
     */
    public static void logStringEvent(String key, String comment) {
        if (AnalysisController.getInstance().shouldCheckin()) {
            logClientTime();
        }

        if (AnalysisController.getInstance().isSqlKeyOpen(key)) {
            String value;
            // A null or empty comment still records the event, with an empty-string value.
            if (TextUtils.isEmpty(comment)) {
                value = "";
            } else {
                value = EventFactory.formatValue(comment);
                // A non-empty comment that formatValue reduces to empty cancels the whole event
                // silently.
                if (TextUtils.isEmpty(value)) {
                    return;
                }
            }

            AnalysisEvent evt = EventFactory.createEvent(key, SdkConfig.EVENT_TYPE_STRING, EventLevel.ALYEventLevel_High_Prority, value);
            AnalysisController.getInstance().insertEvent(evt);
        }
    }


    public static void logMapEvent(String key, Map<String, String> map) {
        if (AnalysisController.getInstance().shouldCheckin()) {
            logClientTime();
        }

        if (AnalysisController.getInstance().isSqlKeyOpen(key)) {
            // formatMap is called even for a null map.
            final String value = EventFactory.formatMap(map);
            // A null map still records the event with whatever formatMap returned, but a non-null
            // map that formats to empty, for example an empty map if formatMap yields "", is
            // dropped.
            if (null != map && TextUtils.isEmpty(value)){
                return;
            }
            AnalysisEvent evt = EventFactory.createEvent(key, SdkConfig.EVENT_TYPE_MAP, EventLevel.ALYEventLevel_High_Prority, value);
            AnalysisController.getInstance().insertEvent(evt);
        }
    }

    public static void logListEvent(String key, List<Map<String, String>> list) {
        if (AnalysisController.getInstance().shouldCheckin()) {
            logClientTime();
        }

        if (AnalysisController.getInstance().isSqlKeyOpen(key)) {
            final String value = EventFactory.formatList(list);
            if (null != list && TextUtils.isEmpty(value)) {
                return;
            }
            // List events reuse the map type code (5), so they are stored the same way as map
            // events.
            AnalysisEvent evt = EventFactory.createEvent(key, SdkConfig.EVENT_TYPE_MAP, EventLevel.ALYEventLevel_High_Prority, value);
            AnalysisController.getInstance().insertEvent(evt);
        }
    }

    public static void count(String key) {
        if (AnalysisController.getInstance().shouldCheckin()) {
            logClientTime();
        }

        if (AnalysisController.getInstance().isSqlKeyOpen(key)) {
            // Each call inserts a separate count event with value "1" and stamps it with
            // AppUtil.getDate(); this method does not add to an earlier count.
            final String value = EventFactory.formatValue("1");
            AnalysisEvent evt = EventFactory.createEvent(key, SdkConfig.EVENT_TYPE_COUNT, EventLevel.ALYEventLevel_High_Prority, value);
            evt.date = AppUtil.getDate();
            AnalysisController.getInstance().insertEvent(evt);
        }
    }

    /**
     * Unlike the other methods, this one is not gated by isSqlKeyOpen. The value is the current
     * epoch time in milliseconds as text, and recordCheckin is called only after the event has
     * been handed to insertEvent.
     */
    public static void logClientTime() {
        final String value = EventFactory.formatValue(System.currentTimeMillis() + "");
        AnalysisEvent evt = EventFactory.createEvent("_CI", SdkConfig.EVENT_TYPE_STRING, EventLevel.ALYEventLevel_High_Prority, value);
        AnalysisController.getInstance().insertEvent(evt);
        AnalysisController.getInstance().recordCheckin();
    }

    /**
     * Queues a database order whose onExecute reads the stored value for this key and date from
     * EventTable2. If a row exists, it rewrites the value as count+1, so a stored value that
     * parses as 4 becomes formatValue("5"). If no row exists, it inserts a new count event with
     * value "1" and the given date.
     */
    private static void incrementCount(final String key,final long date) {
        DbOrder order = DbOrderFactory.voidCallOrder(new OrderCallback() {
            @Override
            public void onQuery(DbOrder order, QueryResult queryResult) {

            }

            @Override
            public void onExecute(DbOrder order, SQLiteDatabase sqLiteDatabase) {
                // The date is a long written into the SQL text, while the key is bound as a
                // parameter.
                String sql = "SELECT value FROM EventTable2 WHERE date="+date+" AND key=?";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[] { key });
            QueryResult result = new QueryResult();
            result.setCursor(cursor);
            int count = 0;
            // The count comes from the first matching row only, but the UPDATE below sets every
            // row with that date and key.
            if (result.hasNext()) {
                result.moveToFirst();
                String value = result.getString(0);
                // The cursor is closed before the write in both branches.
                result.close();
                if (!TextUtils.isEmpty(value)) {
                    try {
                        // An unparsable value leaves count at 0, so the row is rewritten as "1".
                        count = Integer.parseInt(value);
                        if (SdkConfig.debugLog) {
                            Logger.log("countEvent exist count: " + count);
                        }
                    } catch (NumberFormatException ignore) {

                    }
                }

                // update count
                String newValue = EventFactory.formatValue((count + 1) + "");
                String update = "UPDATE  EventTable2 set value=? WHERE date="+date+" AND key=?";
                sqLiteDatabase.execSQL(update, new Object[] { newValue, key });

                if (SdkConfig.debugLog) {
                    Logger.log("countEvent update value for key: "+key+" at date: " +date );
                }

            } else {
                result.close();
                if (SdkConfig.debugLog) {
                    Logger.log("countEvent will insert new one for key: "+key+" at date: " +date );
                }
                final String v = EventFactory.formatValue("1");
                AnalysisEvent evt = EventFactory.createEvent(key, SdkConfig.EVENT_TYPE_COUNT, EventLevel.ALYEventLevel_High_Prority, v);
                evt.date = date;
                // The new row goes through the controller's normal insert path, called from inside
                // this order's callback.
                AnalysisController.getInstance().insertEvent(evt);
            }
            }

            @Override
            public void onUpdate(DbOrder order, boolean success) {

            }
        }, null);
        AnalysisController.getInstance().executeOrder(order);
    }

    /**
     * 获取统计信息中的UserId
     */
    public static String getUserId() {
        return AnalysisController.getInstance().getState().userId;
    }

    /**
     * 注册获取UserId的监听器
     */
    public static void registGetUserIdListener(GetUerIdListener l) {
        AnalysisController.getInstance().registGetUserIdListener(l);
    }

    /**
     * 解除注册获取UserId的监听器
     */
    public static void unregistGetUserIdListener(GetUerIdListener l) {
        AnalysisController.getInstance().unregistGetUserIdListener(l);
    }

    public static void clearExtra() {
        // extraMap may still be null, because it is created only by setExtra or getExtraMap.
        if ( AnalysisController.getInstance().getState().extraMap != null ) {
            AnalysisController.getInstance().getState().extraMap.clear();
        }
    }

    public static void setExtra(Map<String, String> addExtra) {
        // Null or empty input returns before any map is created.
        if ( addExtra == null || addExtra.size() == 0 ) {
            return;
        }
        if ( AnalysisController.getInstance().getState().extraMap == null ) {
            AnalysisController.getInstance().getState().extraMap = new ConcurrentHashMap<String, String>();
        }
        // putAll overwrites entries for existing keys; a null key or value in addExtra makes
        // ConcurrentHashMap throw NullPointerException.
        AnalysisController.getInstance().getState().extraMap.putAll(addExtra);
    }

    public static Map<String, String> getExtraMap() {
        if ( AnalysisController.getInstance().getState().extraMap == null ) {
            AnalysisController.getInstance().getState().extraMap = new ConcurrentHashMap<String, String>();
        }
        // Returns the map object held in state, so callers' changes show up in the shared state
        // directly.
        return AnalysisController.getInstance().getState().extraMap;
    }

}
