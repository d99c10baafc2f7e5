/*
 * Gets the result of a DbOrder on the executor's worker thread: onExecute for void calls, onQuery
 * with a still-open cursor, and onUpdate with whether the SQL ran.
 */
package com.beldedor.analysis.order;

import android.database.sqlite.SQLiteDatabase;

import com.beldedor.analysis.queue.QueryResult;

public interface OrderCallback {

    public void onExecute(DbOrder order, SQLiteDatabase db);

    public void onQuery(DbOrder order, QueryResult result);

    public void onUpdate(DbOrder order, boolean success);
}
