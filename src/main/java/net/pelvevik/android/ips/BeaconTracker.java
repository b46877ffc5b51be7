/*
 * Keeps, per beacon id parsed from a raw advertisement payload, the latest battery reading and the
 * newest time the beacon was seen. It hands both out as fresh lists of BeaconBatteryLevel and
 * BeaconLastSeen objects. recordBeacon feeds both maps, while recordLastSeen updates only the seen
 * time. The separate currentTime value is only stored and returned here.
 */
package net.pelvevik.android.ips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;

final class BeaconTracker {

    private final TimeHandler timeHandler;
    /**
     * Keyed by rfid; an existing entry is reused and updated in place on each new reading.
     */
    private final Map batteryLevels = new HashMap<String, BeaconBatteryLevel>();
    private final Map lastSeenTimes = new HashMap<String, Long>();
    private long currentTime;

    /**
     * The seen time only moves forward. A missing entry counts as 0, so a stored 1000 followed by
     * 900 keeps 1000, and a timestamp of 0 or less is never stored.
     */
    private void updateLastSeen(String rfid, long timestamp) {
        Long last = (Long) lastSeenTimes.get(rfid);
        if (timestamp > ((last == null) ? 0 : last.longValue())) {
            lastSeenTimes.put(rfid, Long.valueOf(timestamp));
        }
    }

    /**
     * Shallow copy: the list is new, but its BeaconBatteryLevel objects are the same ones that
     * later readings update.
     */
    public List getBatteryLevels() {
        return new ArrayList<>(batteryLevels.values());
    }

    public BeaconTracker(TimeHandler timeHandler) {
        this.timeHandler = timeHandler;
    }

    public void recordBeacon(byte[] payload, long timestamp) {
        // Payloads with no parsable id are ignored entirely.
        final String rfid = BeaconDataParser.parseRfid(payload);
        if (rfid != null) {
            updateBatteryLevel(payload, rfid);
            updateLastSeen(rfid, timestamp);
        }
    }

    private void updateBatteryLevel(byte[] payload, String rfid) {
        final int level = BeaconDataParser.parseBatteryLevel(payload);
        // -1 is the parser's no-level result, which leaves any earlier entry for this beacon
        // untouched.
        if (level != -1) {
            BeaconBatteryLevel entry = (BeaconBatteryLevel) batteryLevels.get(rfid);
            if (entry == null) {
                entry = new BeaconBatteryLevel(rfid);
            }
            entry.setLevel(level);
            // The entry is stamped with the tracker's clock time, not with the scan timestamp
            // passed to recordBeacon.
            entry.setTimestamp(timeHandler.getCurrentTime());
            batteryLevels.put(rfid, entry);
        }
    }

    public List getLastSeen() {
        final List result = new ArrayList();
        for (Iterator it = lastSeenTimes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = (Map.Entry) it.next();
            BeaconLastSeen lastSeen = new BeaconLastSeen(entry.getKey(), entry.getValue());
            result.add(lastSeen);
        }
        return result;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public void recordLastSeen(String rfid, long timestamp) {
        if (rfid != null) {
            updateLastSeen(rfid, timestamp);
        }
    }

    public long getCurrentTime() {
        return currentTime;
    }
}
