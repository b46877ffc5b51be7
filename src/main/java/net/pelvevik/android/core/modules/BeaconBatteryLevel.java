/*
 * Battery reading for one beacon: the id is fixed at construction, while level and timestamp stay
 * zero until their setters run. toString joins the three values with separators produced by
 * TimeHandler.decode and DatabaseConverters.decode.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.database.DatabaseConverters;

public final class BeaconBatteryLevel {
    private final String beaconId;
    private int level;
    private long timestamp;

    public BeaconBatteryLevel(String beaconId) {
        this.beaconId = beaconId;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

	@Override
	public String toString() {
		return beaconId + TimeHandler.decode("") + level + DatabaseConverters.decode("") + timestamp;
	}

}
