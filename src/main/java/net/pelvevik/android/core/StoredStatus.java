/*
 * Holds an immutable status code, active and paused flags, and a timestamp, with a delimited
 * string form used for storage. toString joins the four fields in that order, and parse reads them
 * back from the same positions.
 */
package net.pelvevik.android.core;

import net.pelvevik.android.core.database.DatabaseConverters;

public final class StoredStatus {

    private final int code;
    private final boolean active;
    private final boolean paused;
    private final long timestamp;

    public StoredStatus(int code, boolean active, boolean paused, long timestamp) {
        this.code = code;
        this.active = active;
        this.paused = paused;
        this.timestamp = timestamp;
    }

    public int getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return code +
                DatabaseConverters.decode("") +
                active +
                Location.decode("") +
                paused +
                DatabaseConverters.decode("") +
                timestamp;
    }

    public static StoredStatus parse(String serialised) {
        if (serialised == null) {
            return null;
        }
        // String.split treats the separator as a regular expression and drops trailing empty
        // parts.
        String[] parts = serialised.split(Location.decode(""));
        if (parts.length != 4) {
            return null;
        }
        // Boolean.parseBoolean yields false for anything except "true" in any letter case, while a
        // non-numeric code or timestamp part throws NumberFormatException. For the parts "3",
        // "true", "false" and "1700", the result has code 3, is active, is not paused and has
        // timestamp 1700.
        return new StoredStatus(
                Integer.parseInt(parts[0]),
                Boolean.parseBoolean(parts[1]),
                Boolean.parseBoolean(parts[2]),
                Long.parseLong(parts[3])
        );
    }

    public boolean isPaused() {
        return paused;
    }
}
