/*
 * Opens a SQLite database through SQLiteOpenHelper and creates two event tables in it:
 * EventTable2, with an autoincrement ID, and EventTable2_Temp, which has a dataid column instead.
 * Creation and upgrades from versions below 4 run the same CREATE TABLE IF NOT EXISTS statements,
 * so running them on an existing database leaves tables that are already there untouched.
 */
package com.beldedor.analysis.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * 构造函数
     */
    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades that start at version 4 or above change nothing. For older versions, the IF NOT
        // EXISTS clauses only add missing tables and never alter existing columns.
        if (oldVersion < 4) {
            createTables(db);
        }
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if NOT EXISTS EventTable2 ( ID INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, failtime INTEGER DEFAULT 0, key TEXT, sendState INTEGER DEFAULT 0, value TEXT, msgKey TEXT, extra_int INTEGER DEFAULT 0, extra_text TEXT, level INTEGER DEFAULT 3)");
        db.execSQL("CREATE TABLE if NOT EXISTS EventTable2_Temp ( dataid INTEGER DEFAULT 0, date INTEGER DEFAULT 0, key TEXT, sendState INTEGER DEFAULT 0, value TEXT, msgKey TEXT, extra_int INTEGER DEFAULT 0, extra_text TEXT, level INTEGER DEFAULT 3)");
    }

    private void noop() {

    }

    @Override
    public void close() {
        super.close();
    }
}
