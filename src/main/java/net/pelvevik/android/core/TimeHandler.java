package net.pelvevik.android.core;

import android.os.SystemClock;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.pelvevik.android.core.database.DatabaseConverters;

/**
 * Returns time since boot in milliseconds since epoch that is consistent for all observations within
 * the same session.
 */
public final class TimeHandler {

    /**
     * Offset from time since boot to ms since epoch, corrected from API timestamps
     */
    private long timeOffset;

    /**
     * Max difference between local clock and API accepted before local clock adjusted
     */
    private static final long maxDriftMs = 4000;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DatabaseConverters.decode(""));

    /**
     * Constructor: Initialise start time
     */
    public TimeHandler() {
        timeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Compares the current time with the time reported from the response packet, and updates timeOffset
     * if the current time is out by more than half the latency plus 4 seconds
     *
     * @param apiTimeStamp Time string from the response packet
     * @param latency      Last reported latency for the API
     */
    public void processAPITime(String apiTimeStamp, long latency) {
        try {
            long realTime = dateFormat.parse(apiTimeStamp).getTime();

            if (Math.abs(realTime - getCurrentTime()) > (latency / 2) + maxDriftMs) {
                timeOffset = realTime + (latency / 2) - SystemClock.elapsedRealtime();
            }
        } catch (NullPointerException | ParseException e) {
            Log.e(Location.decode(""), DatabaseConverters.decode(""), e);
        }
    }

    /**
     * Get the current time since boot in ms since epoch
     *
     * @return current time in ms since epoch
     */
    public long getCurrentTime() {
        return SystemClock.elapsedRealtime() + timeOffset;
    }

    /**
     * Get the time of an observation given its timestamp in nanos since boot
     * It might be rather inconsistent with getCurrentTime() of an earlier point
     *
     * @param timestamp in nanos since boot
     * @return observation time in ms since epoch
     */
    public long getObservationTime(long timestamp) {
        return getCurrentTime() - ((SystemClock.elapsedRealtimeNanos() - timestamp) / 1000000);
    }

    /**
     * Decodes an obfuscated string by XOR-ing alternating characters, starting from the end
     */
    public static String decode(Object t) {
        String s = (String) t;
        char[] to = new char[s.length()];
        int index = to.length - 1;
        while (index >= 0) {
            to[index] = (char) (s.charAt(index) ^ 0x34);
            int next = index - 1;
            if (next < 0) {
                break;
            }
            index = next - 1;
            to[next] = (char) (s.charAt(next) ^ 0x22);
        }
        return new String(to);
    }
}
