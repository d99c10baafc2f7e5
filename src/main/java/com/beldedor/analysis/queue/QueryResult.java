/*
 * Wraps a query Cursor and guards each access against a missing or out-of-range cursor, returning
 * 0, null or a default instead of throwing. A reader calls moveToFirst, reads columns by index or
 * by name while hasNext is true, advances with moveToNext, and finally calls close.
 */
package com.beldedor.analysis.queue;

import android.database.Cursor;

public class QueryResult {

    private Cursor cursor;

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * A closed or missing cursor counts as zero rows.
     */
    public int getCount() {
        int count = 0;
        if (this.cursor != null && !this.cursor.isClosed()) {
            count = cursor.getCount();
        }
        return count;
    }

    public int getColumnCount() {
        int counts = 0;
        if (cursor != null) {
            counts = cursor.getColumnCount();
        }
        return counts;
    }

    /**
     * With an open cursor, this is true until moveToNext steps past the last row. For 2 rows:
     * after moveToFirst and one moveToNext it is still true, and a second moveToNext makes it
     * false. For an empty cursor, moveToFirst already leaves it false.
     */
    public boolean hasNext() {
        boolean rc = true;
        if (cursor != null && !cursor.isClosed()) {
            rc = !cursor.isAfterLast();
        }
        return rc;
    }

    public void moveToFirst() {
        if (cursor != null) {
            cursor.moveToFirst();
        }
    }

    public void moveToNext() {
        if (cursor != null) {
            cursor.moveToNext();
        }
    }

    public String getString(int index) {
        String rc = null;
        // An index outside 0 to columnCount-1 gives null instead of the cursor's exception. The
        // cursor must already be on a row.
        if (cursor != null && index >= 0 && index < cursor.getColumnCount()) {
            rc = cursor.getString(index);
        }
        return rc;
    }

    public String getStringByName(String name) {
        String rc = null;
        if (cursor != null && name != null) {
            // getColumnIndex gives -1 for an unknown name, which makes the result null.
            int index = cursor.getColumnIndex(name);
            if (index >= 0) {
                rc = cursor.getString(index);
            }
        }
        return rc;
    }

    /**
     * -1 doubles as the not-found value, so a stored -1 reads the same as a missing column.
     */
    public int getInt(int index) {
        return this.getIntOrDefault(index, -1);
    }

    public int getIntOrDefault(int index, int defaultvalue) {
        int rc = defaultvalue;
        if (cursor != null && index >= 0 && index < cursor.getColumnCount()) {
            rc = cursor.getInt(index);
        }
        return rc;
    }

    public int getIntByName(String name) {
        return this.getIntByNameOrDefault(name, -1);
    }

    public int getIntByNameOrDefault(String name, int defaultvalue) {
        int rc = defaultvalue;
        if (cursor != null && name != null) {
            int index = cursor.getColumnIndex(name);
            if (index >= 0) {
                rc = cursor.getInt(index);
            }
        }
        return rc;
    }

    /**
     * Only an open cursor is closed and dropped. After that, every getter returns its default.
     */
    public void close() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            cursor = null;
        }
    }

}
