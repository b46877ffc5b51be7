/*
 * Keeps the device ID, token, status and an appended record log in private SharedPreferences, and
 * caches the first three in fields. Getters read storage only while the cached field is null.
 * Setters update the field before writing, so later reads on the same instance come from memory.
 * Status is held as the StoredStatus string form and parsed again on every read.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BeaconLastSeen;

final class PrefsStore {

    private String deviceId;
    private String token;
    private String status;

    public void setStatus(Context context, StoredStatus stored) {
        status = stored.toString();
        putValue(context, BeaconLastSeen.decode(""), status);
    }

    /**
     * apply() changes the in-memory preferences at once and writes to disk in the background, so a
     * failed disk write is not reported to the caller.
     */
    private void putValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(BeaconLastSeen.decode(""), Context.MODE_PRIVATE)
                .edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void removeValue(Context context, String key) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(BeaconLastSeen.decode(""), Context.MODE_PRIVATE)
                .edit();
        editor.remove(key);
        editor.apply();
    }

    public String getDeviceId(Context context) {
        if (deviceId == null) {
            deviceId = readString(context, EventTask.decode(""));
        }
        return deviceId;
    }

    public void setToken(Context context, String tok) {
        token = tok;
        putValue(context, BeaconLastSeen.decode(""), tok);
    }

    public void appendRecord(Context context, String timestamp, String record) {
        String d = getRecords(context);
        // A null result means no records are stored yet; it is treated as an empty log so the
        // first record starts the string.
        if (d == null) d = "";
        // Each record adds a timestamp, a separator, the record and a terminator to the end of the
        // whole stored string, so the value keeps growing until clearRecords removes it.
        d += timestamp + EventTask.decode("") + record + BeaconLastSeen.decode("");
        putValue(context, EventTask.decode(""), d);
    }

    public StoredStatus getStatus(Context context) {
        if (status == null) {
            status = readString(context, EventTask.decode(""));
        }
        // Returns null when nothing is stored or when the string does not split into exactly four
        // parts.
        return StoredStatus.parse(status);
    }

    public String getToken(Context context) {
        if (token == null) {
            token = readString(context, EventTask.decode(""));
        }
        return token;
    }

    private String readString(Context context, String key) {
        return context
                .getSharedPreferences(EventTask.decode(""), Context.MODE_PRIVATE)
                .getString(key, null);
    }

    public void setDeviceId(Context context, String deviceId) {
        this.deviceId = deviceId;
        putValue(context, BeaconLastSeen.decode(""), deviceId);
    }

    public void clearRecords(Context context) {
        removeValue(context, EventTask.decode(""));
    }

    public String getRecords(Context context) {
        return readString(context, BeaconLastSeen.decode(""));
    }

    public void clearToken(Context context) {
        // Clearing the cache makes the next getToken read storage again.
        token = null;
        removeValue(context, BeaconLastSeen.decode(""));
    }
}
