/*
 * Opens one SQLite file through a single SQLiteOpenHelper and gives one SequencedDao per table,
 * all sharing that helper, which opens the file only when a DAO first reads or writes. No table
 * declares a key, so the implicit rowid gives the insertion order that SequencedDao loads and
 * deletes by.
 */
package net.pelvevik.android.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Step;

/**
 * The SQLite database that keeps recorded observations, steps, positions and log lines until they
 * are sent to the server.
 */
public final class AppDatabaseWrapper {

    private static final String NAME = "positioning.db";
    private static final int VERSION = 1;

    private final SequencedDao<BluetoothObservation> bluetoothObservationDao;
    private final SequencedDao<Step> stepDao;
    private final SequencedDao<Position> positionDao;
    private final SequencedDao<LogLine> logLineDao;

    public AppDatabaseWrapper(Context context) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, NAME, null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file does not exist yet; these column names must
                // match the keys DatabaseConverters writes and reads, or getColumnIndexOrThrow
                // fails when rows are read.
                db.execSQL("CREATE TABLE bluetooth_observation (observedId TEXT, "
                        + "observationTimestamp INTEGER, processTimestamp INTEGER, rssi INTEGER, "
                        + "sequenceNumber INTEGER)");
                db.execSQL("CREATE TABLE step (observationTimestamp INTEGER, "
                        + "processTimestamp INTEGER, heading REAL, sequenceNumber INTEGER)");
                // lat, lng and floor may hold NULL; the POSITION converter reads them back as
                // null.
                db.execSQL("CREATE TABLE position (type TEXT, x REAL, y REAL, lat REAL, lng REAL, "
                        + "timestamp INTEGER, sequenceNumber INTEGER, surfaceId TEXT, "
                        + "calcTime INTEGER, floor INTEGER)");
                db.execSQL("CREATE TABLE log_line (log TEXT, timestamp INTEGER, "
                        + "sequenceNumber INTEGER)");
            }

            // SQLiteOpenHelper calls this only when VERSION is higher than the version stored in
            // an existing file.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // The table name is put into the DAO's SQL as it is, so it must equal a table created in
        // onCreate.
        bluetoothObservationDao = new SequencedDao<>(helper, "bluetooth_observation",
                DatabaseConverters.BLUETOOTH_OBSERVATION);
        stepDao = new SequencedDao<>(helper, "step", DatabaseConverters.STEP);
        positionDao = new SequencedDao<>(helper, "position", DatabaseConverters.POSITION);
        logLineDao = new SequencedDao<>(helper, "log_line", DatabaseConverters.LOG_LINE);
    }

    public SequencedDao<BluetoothObservation> bluetoothObservationDao() {
        return bluetoothObservationDao;
    }

    public SequencedDao<Step> stepDao() {
        return stepDao;
    }

    public SequencedDao<Position> positionDao() {
        return positionDao;
    }

    public SequencedDao<LogLine> logLineDao() {
        return logLineDao;
    }
}
