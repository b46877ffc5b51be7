/*
 * Feeds the beacon tracker hand-built advertisement bytes with timestamps and checks the
 * per-beacon summaries it keeps, identified as UUID, major and minor joined by colons. Both lists
 * are compared through toString. A record lacking the manufacturer block the builder writes yields
 * no entries at all.
 */
package net.pelvevik.android.ips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BeaconTrackerTest {

    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private final TimeHandler timeHandler = new TimeHandler();
    private final BeaconTracker tracker = new BeaconTracker(timeHandler);

    @Test
    public void keepsLatestBatteryLevelAndLastSightingPerBeacon() {
        // Arrival order differs from timestamp order. Beacon 7 is last seen at 3000 even though
        // the 2000 record arrives after it, while its battery level is 86 from that later record.
        // Beacon 8 sends no battery data and so has no level entry.
        tracker.recordBeacon(advertisement(7, 87), 1000);
        tracker.recordBeacon(advertisement(7, -1), 3000);
        tracker.recordBeacon(advertisement(7, 86), 2000);
        tracker.recordBeacon(advertisement(8, -1), 1500);

        BeaconBatteryLevel level = new BeaconBatteryLevel(UUID + ":1:7");
        level.setLevel(86);
        // The expected level carries the time handler's current time, not the advertisement's
        // 2000.
        level.setTimestamp(timeHandler.getCurrentTime());
        assertEquals(strings(Arrays.asList(level)), strings(tracker.getBatteryLevels()));
        List<String> lastSeen = strings(tracker.getLastSeen());
        assertEquals(2, lastSeen.size());
        assertTrue(lastSeen.contains(new BeaconLastSeen(UUID + ":1:7", 3000).toString()));
        assertTrue(lastSeen.contains(new BeaconLastSeen(UUID + ":1:8", 1500).toString()));
    }

    @Test
    public void ignoresAdvertisementsThatAreNoIBeacon() {
        byte[] batteryOnly = {2, 0x01, 0x06, 4, 0x16, 0x0F, 0x18, 90};

        tracker.recordBeacon(batteryOnly, 1000);

        assertTrue(tracker.getBatteryLevels().isEmpty());
        assertTrue(tracker.getLastSeen().isEmpty());
    }

    /**
     * Flags, iBeacon manufacturer data (major 1) and, unless batteryLevel is -1, battery service
     * data
     */
    private static byte[] advertisement(int minor, int batteryLevel) {
        byte[] uuid = hex(UUID.replace("-", ""));
        // The record is 3 bytes of flags plus 27 of manufacturer data, plus 5 of battery data when
        // batteryLevel is at least 0, so 30 or 35 bytes.
        byte[] record = new byte[3 + 27 + (batteryLevel < 0 ? 0 : 5)];
        System.arraycopy(new byte[]{2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, 0,
                record, 0, 9);
        System.arraycopy(uuid, 0, record, 9, 16);
        record[25] = 0;
        record[26] = 1;
        // Minor is written big-endian over two bytes, so minor 7 gives 0 and 7, and 300 would give
        // 1 and 44; bytes 25 and 26 fix major at 1.
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        if (batteryLevel >= 0) {
            System.arraycopy(new byte[]{4, 0x16, 0x0F, 0x18, (byte) batteryLevel}, 0, record, 30, 5);
        }
        return record;
    }

    /**
     * Turns each pair of hex digits into one byte, so ff parses as 255 and the cast wraps it to
     * -1; an odd trailing digit is dropped.
     */
    private static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static List<String> strings(List<?> items) {
        List<String> strings = new ArrayList<>();
        for (Object item : items) {
            strings.add(item.toString());
        }
        return strings;
    }
}
