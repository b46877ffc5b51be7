/*
 * Maps each of the four recorded item types to a ContentValues row for SequencedDao.insert, and
 * back from a Cursor row for SequencedDao.load, using the column names AppDatabaseWrapper creates.
 * The private helpers look columns up by name, so the table's column order does not matter, and
 * they keep SQL NULL apart from a number where a value is optional.
 */
package net.pelvevik.android.core.database;

import android.content.ContentValues;
import android.database.Cursor;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Step;

/**
 * Converts the recorded items to table rows and back.
 */
public final class DatabaseConverters {

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private DatabaseConverters() {
    }

    static final SequencedDao.Converter<BluetoothObservation> BLUETOOTH_OBSERVATION =
            new SequencedDao.Converter<BluetoothObservation>() {
                @Override
                public ContentValues toValues(BluetoothObservation item) {
                    ContentValues values = new ContentValues();
                    values.put("observedId", item.getObservedId());
                    values.put("observationTimestamp", item.getObservationTimestamp());
                    values.put("processTimestamp", item.getProcessTimestamp());
                    values.put("rssi", item.getRssi());
                    values.put("sequenceNumber", item.getSequenceNumber());
                    return values;
                }

                @Override
                public BluetoothObservation fromCursor(Cursor cursor) {
                    // rssi and sequenceNumber are INTEGER columns read as long and narrowed to
                    // int; a stored -70 comes back as -70L, then -70.
                    return new BluetoothObservation(
                            getString(cursor, "observedId"),
                            getLong(cursor, "observationTimestamp"),
                            getLong(cursor, "processTimestamp"),
                            (int) getLong(cursor, "rssi"),
                            (int) getLong(cursor, "sequenceNumber"));
                }
            };

    static final SequencedDao.Converter<Step> STEP = new SequencedDao.Converter<Step>() {
        @Override
        public ContentValues toValues(Step item) {
            ContentValues values = new ContentValues();
            values.put("observationTimestamp", item.getObservationTimestamp());
            values.put("processTimestamp", item.getProcessTimestamp());
            values.put("heading", item.getHeading());
            values.put("sequenceNumber", item.getSequenceNumber());
            return values;
        }

        @Override
        public Step fromCursor(Cursor cursor) {
            // heading is a REAL column; getDouble returns it boxed, and null only when the cell is
            // NULL.
            return new Step(
                    getLong(cursor, "observationTimestamp"),
                    getLong(cursor, "processTimestamp"),
                    getDouble(cursor, "heading"),
                    (int) getLong(cursor, "sequenceNumber"));
        }
    };

    static final SequencedDao.Converter<Position> POSITION = new SequencedDao.Converter<Position>() {
        @Override
        public ContentValues toValues(Position item) {
            ContentValues values = new ContentValues();
            values.put("type", item.getType());
            values.put("x", item.getX());
            values.put("y", item.getY());
            values.put("lat", item.getLat());
            values.put("lng", item.getLng());
            values.put("timestamp", item.getTimestamp());
            values.put("sequenceNumber", item.getSequenceNumber());
            values.put("surfaceId", item.getSurfaceId());
            values.put("calcTime", item.getCalcTime());
            values.put("floor", item.getFloor());
            return values;
        }

        @Override
        public Position fromCursor(Cursor cursor) {
            // The constructor takes timestamp first and type last, unlike the table's column
            // order; lat, lng and floor are set afterwards because the constructor does not take
            // them.
            Position position = new Position(
                    getLong(cursor, "timestamp"),
                    getDouble(cursor, "x"),
                    getDouble(cursor, "y"),
                    getString(cursor, "surfaceId"),
                    getLong(cursor, "calcTime"),
                    (int) getLong(cursor, "sequenceNumber"),
                    getString(cursor, "type"));
            // getDouble yields null for a NULL cell, so a position stored without coordinates
            // reads back with null rather than 0.0.
            position.setLat(getDouble(cursor, "lat"));
            position.setLng(getDouble(cursor, "lng"));
            // floor is read by hand for the same reason, so a NULL floor stays null instead of
            // turning into a number.
            int floor = cursor.getColumnIndexOrThrow("floor");
            position.setFloor(cursor.isNull(floor) ? null : cursor.getInt(floor));
            return position;
        }
    };

    static final SequencedDao.Converter<LogLine> LOG_LINE = new SequencedDao.Converter<LogLine>() {
        @Override
        public ContentValues toValues(LogLine item) {
            ContentValues values = new ContentValues();
            values.put("log", item.getLog());
            values.put("timestamp", item.getTimestamp());
            values.put("sequenceNumber", item.getSequenceNumber());
            return values;
        }

        @Override
        public LogLine fromCursor(Cursor cursor) {
            return new LogLine(
                    getString(cursor, "log"),
                    getLong(cursor, "timestamp"),
                    (int) getLong(cursor, "sequenceNumber"));
        }
    };

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is missing, so a
     * misspelt name fails on the first row read instead of reading another column.
     */
    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Serves every INTEGER column, including those the callers narrow to int.
     */
    private static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Returns a boxed Double so callers can get null; a row whose lat is NULL gives null, one
     * holding 52.1 gives 52.1.
     */
    private static Double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    // Stands for this class's decoder of obfuscated string constants. The encoded constants and
    // their key are not in the source, so the argument is returned as it is.
    public static String decode(Object encoded) {
        return (String) encoded;
    }
}
