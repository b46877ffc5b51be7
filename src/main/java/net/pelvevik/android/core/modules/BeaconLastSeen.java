/*
 * Immutable pair of a beacon id and a last-seen time, printed as id and time joined by a
 * TimeHandler.decode separator.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.TimeHandler;

public final class BeaconLastSeen {
	private final String beaconId;
	private final long lastSeen;
	
	public BeaconLastSeen(String beaconId, long lastSeen) {
		super();
		this.beaconId = beaconId;
		this.lastSeen = lastSeen;
	}
	
	@Override
	public String toString() {
		return beaconId + TimeHandler.decode("") + lastSeen;
	}

	// Decodes an obfuscated string constant
	public static String decode(Object encoded) {
		// Same alternating two-key XOR walk as EventTask.decode but with its own pair of keys;
		// LogLine and Step call it to build their toString output.
		String s = (String) encoded;
		int length = s.length();
		char[] chars = new char[length];
		int i = length - 1;
		while (i >= 0) {
			char c = s.charAt(i);
			int next = i - 1;
			chars[i] = (char) (c ^ 0x23);
			if (next < 0) {
				break;
			}
			i = next - 1;
			chars[next] = (char) (s.charAt(next) ^ 0x47);
		}
		return new String(chars);
	}

}
