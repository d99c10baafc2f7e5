/*
 * Contract for a queue that runs DbOrders against a database. In SqlExecutor, init creates the
 * locks and the list, so it must be called before addOrder.
 */
package com.beldedor.analysis.queue;

import android.content.Context;

import com.beldedor.analysis.db.TableChangeListener;
import com.beldedor.analysis.order.DbOrder;

public interface DbExecutor {

    public void init(Context context, String dbName, int version);

    public void addOrder(DbOrder order);

    public void registerObserver(String tableName,TableChangeListener observer);

}
