/*
 * Static builders for DbOrder. Query orders carry a table and a callback. Void calls carry only a
 * callback and the payload for onExecute. Plain SQL orders carry no callback, so nothing reports
 * their outcome.
 */
package com.beldedor.analysis.order;

public class DbOrderFactory {

    public static DbOrder queryOrder(String sql, String table, OrderCallback callback) {
        DbOrder rc = new DbOrder();
        rc.table = table;
        rc.sql = sql;
        rc.type = OrderType.ALYDBOrderTypeQueryData;
        rc.callback = callback;
        return rc;
    }

    public static DbOrder voidCallOrder(OrderCallback callback, Object obj) {
        DbOrder rc = new DbOrder();
        rc.type = OrderType.ALYDBOrderTypeExeVoidCall;
        rc.callback = callback;
        rc.obj = obj;
        return rc;
    }

    /**
     * Used for insert, update, delete or reset types. The table stays null, so insert orders built
     * here never trigger a table listener.
     */
    public static DbOrder sqlOrder(String sql, OrderType type) {
        DbOrder rc = new DbOrder();
        rc.sql = sql;
        rc.type = type;
        return rc;
    }
}
