package net.pelvevik.android.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.Sequenced;

/**
 * Access to one table of recorded items, kept in the order they were inserted until they are sent.
 */
public final class SequencedDao<T extends Sequenced> {

    /**
     * Turns an item into a table row and back
     */
    interface Converter<T> {
        /**
         * Keys must be column names of the table.
         */
        ContentValues toValues(T item);

        /**
         * Reads the row the cursor is on. load moves the cursor itself.
         */
        T fromCursor(Cursor cursor);
    }

    private final SQLiteOpenHelper helper;
    private final String table;
    private final Converter<T> converter;

    SequencedDao(SQLiteOpenHelper helper, String table, Converter<T> converter) {
        this.helper = helper;
        this.table = table;
        this.converter = converter;
    }

    public void insert(T item) {
        helper.getWritableDatabase().insert(table, null, converter.toValues(item));
    }

    /**
     * @param limit Most items to return
     * @return The oldest items, oldest first
     */
    public List<T> load(int limit) {
        List<T> items = new ArrayList<>();
        // Rows are never updated, so ORDER BY rowid is insertion order. A negative limit means no
        // upper bound in SQLite.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM " + table + " ORDER BY rowid LIMIT ?",
                new String[]{String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                items.add(converter.fromCursor(cursor));
            }
        }
        return items;
    }

    /**
     * Deletes the oldest items, e.g. the ones load returned once they are sent
     *
     * @param count Number of items to delete
     */
    public void deleteFirst(int count) {
        // Uses the same order as load, so deleteFirst(load(n).size()) removes what was loaded.
        // Rows inserted meanwhile get higher rowids and stay. A count of 0 deletes nothing.
        helper.getWritableDatabase().delete(table,
                "rowid IN (SELECT rowid FROM " + table + " ORDER BY rowid LIMIT ?)",
                new String[]{String.valueOf(count)});
    }
}
