/*
 * Mutable record for one queued database request: SQL text, target table, order kind, callback and
 * a free payload.
 */
package com.beldedor.analysis.order;

public class DbOrder {

    public String sql;
    public String table;
    public OrderType type;
    public OrderCallback callback;
    public Object obj;
}
