package net.pelvevik.android.ips;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reads beacon advertisements: the raw bytes of a scan record, a sequence of advertising data
 * structures (length, type, data).
 */
final class BeaconDataParser {

    private static final int TYPE_SERVICE_DATA = 0x16;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    // Manufacturer data of an iBeacon: company 0x004C, then type 0x02 and length 0x15
    private static final int[] IBEACON_PREFIX = {0x4C, 0x00, 0x02, 0x15};
    /**
     * 16 bytes UUID, 2 major, 2 minor and 1 measured-power byte. Only 20 are read, but the
     * structure must hold all 21.
     */
    private static final int IBEACON_DATA_LENGTH = 21;

    // Service data of the Bluetooth battery service 0x180F: one byte, the level in percent
    private static final int[] BATTERY_SERVICE_PREFIX = {0x0F, 0x18};

    private BeaconDataParser() {
    }

    /**
     * @param payload Bytes of a scan record
     * @return The beacon's id, "uuid:major:minor", or null if the record is no iBeacon
     */
    static String parseRfid(byte[] payload) {
        int start = find(payload, TYPE_MANUFACTURER_DATA, IBEACON_PREFIX, IBEACON_DATA_LENGTH);
        if (start < 0) {
            return null;
        }
        ByteBuffer data = ByteBuffer.wrap(payload, start, IBEACON_DATA_LENGTH);
        // ByteBuffer reads big-endian, as the advertisement stores these fields. wrap keeps array
        // indices, so reading starts at start.
        UUID uuid = new UUID(data.getLong(), data.getLong());
        // getShort is signed, and the mask makes it unsigned. Bytes 0xFF 0xFE give -2 unmasked and
        // 65534 masked.
        int major = data.getShort() & 0xFFFF;
        int minor = data.getShort() & 0xFFFF;
        return uuid + ":" + major + ":" + minor;
    }

    /**
     * @param payload Bytes of a scan record
     * @return The battery level in percent, or -1 if the record has none
     */
    static int parseBatteryLevel(byte[] payload) {
        int start = find(payload, TYPE_SERVICE_DATA, BATTERY_SERVICE_PREFIX, 1);
        // The mask makes the byte unsigned: 0xC8 gives 200, not -56.
        return start < 0 ? -1 : payload[start] & 0xFF;
    }

    /**
     * @return Where the data after the prefix starts in the first structure of the given type that
     * begins with the prefix and holds at least dataLength bytes after it, or -1
     */
    private static int find(byte[] payload, int type, int[] prefix, int dataLength) {
        if (payload == null) {
            return -1;
        }
        int index = 0;
        // Both a length byte and a type byte must lie inside the array.
        while (index + 1 < payload.length) {
            int length = payload[index] & 0xFF;
            // A zero length ends the significant part of the record; the rest is padding.
            if (length == 0) {
                break;
            }
            // The length counts the type byte plus the data. It is clamped at the array's end, and
            // the check below then rejects a structure too short for prefix and data.
            int end = Math.min(index + 1 + length, payload.length);
            if ((payload[index + 1] & 0xFF) == type
                    && end - (index + 2) >= prefix.length + dataLength
                    && startsWith(payload, index + 2, prefix)) {
                // For a structure at index 0 with bytes 0x1A 0xFF 0x4C 0x00 0x02 0x15, this
                // returns 6.
                return index + 2 + prefix.length;
            }
            index = end;
        }
        return -1;
    }

    private static boolean startsWith(byte[] payload, int offset, int[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if ((payload[offset + i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
