/*
 * Gives callers a small read-only view of a query's Cursor: step with moveToNext, find a column's
 * index by name, read values by index, and close it when done, which Closeable allows in
 * try-with-resources.
 */
package lib.custom.db;

import android.database.Cursor;

import java.io.Closeable;

/**
 * Wraps the Cursor of a query.
 */
public class ResultSet implements Closeable {
    private final Cursor _cursor;

    public ResultSet(Cursor cursor) {
        _cursor = cursor;
    }

    public boolean moveToNext() {
        return _cursor.moveToNext();
    }

    /**
     * Cursor gives -1 for an unknown column name.
     */
    public int getColumnIndex(String columnName) {
        return _cursor.getColumnIndex(columnName);
    }

    public long getLong(int columnIndex) {
        return _cursor.getLong(columnIndex);
    }

    public int getInt(int columnIndex) {
        return _cursor.getInt(columnIndex);
    }

    public String getString(int columnIndex) {
        return _cursor.getString(columnIndex);
    }

    @Override
    public void close() {
        _cursor.close();
    }
}
