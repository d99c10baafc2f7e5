/*
 * Receives the name of a table after SqlExecutor commits a batch of inserts into it.
 */
package com.beldedor.analysis.db;

public interface TableChangeListener {

    public void onTableChanged(String tableName);

}
