/*
 * Wrapper around an SQLiteStatement that binds null for null strings and blobs and can be closed
 * more than once. After close, the wrapped statement is gone, and every other method then throws
 * NullPointerException.
 */
package lib.custom.db;

import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;

import java.io.Closeable;

public class DataBaseStatement implements Closeable {
    private SQLiteStatement _stmt;

    public DataBaseStatement(@NonNull SQLiteStatement stmt) {
        _stmt = stmt;
    }

    public void execute() {
       _stmt.execute();
    }

    public long executeInsert() {
        // Returns the new row ID, or -1 when the insert fails.
        return _stmt.executeInsert();
    }

    public int executeUpdateDelete() {
        // Returns how many rows were changed.
        return _stmt.executeUpdateDelete();
    }

    @Override
    public int hashCode() {
        return _stmt.hashCode();
    }

    public void bindLong(int index, long value) {
        // Bind indexes start at 1, following SQLite parameter numbering.
        _stmt.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        _stmt.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        // Null is bound as SQL NULL instead of being passed to bindString.
        if (value == null) {
            _stmt.bindNull(index);
        } else {
            _stmt.bindString(index, value);
        }
    }

    public void bindBlob(int index, byte[] value) {
        // A null array becomes SQL NULL in the same way.
        if (value == null) {
            _stmt.bindNull(index);
        } else {
            _stmt.bindBlob(index, value);
        }
    }

    public void bindAllArgsAsStrings(String[] bindArgs) {
        _stmt.bindAllArgsAsStrings(bindArgs);
    }

    public void bindNull(int index) {
        _stmt.bindNull(index);
    }

    public void clearBindings() {
        _stmt.clearBindings();
    }

    public SQLiteStatement getSQLiteStatement() {
        return _stmt;
    }

    public boolean isClose() {
        return _stmt == null;
    }

    @Override
    public void close() {
        // The null check makes repeated close calls do nothing, and isClose then reports true.
        if (_stmt != null) {
            _stmt.close();
            _stmt = null;
        }
    }

    @Override
    public String toString() {
        return _stmt.toString();
    }
}
