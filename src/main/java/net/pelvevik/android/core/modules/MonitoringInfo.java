/*
 * Status snapshot that gathers per-beacon last-seen and battery-level lists, one latestBt value,
 * and the latest position with its timestamp. The lists stay null and the numbers stay zero until
 * set.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class MonitoringInfo {

    private List<BeaconLastSeen> beaconsLastSeen;
    private List<BeaconBatteryLevel> beaconBatteryLevels;

    private long latestBt;
    private double latestLat;
    private double latestLng;
    private long latestGeoTimestamp;

	public List<BeaconLastSeen> getBeaconsLastSeen() {
		return beaconsLastSeen;
	}

	public void setBeaconsLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
		this.beaconsLastSeen = beaconsLastSeen;
	}

	public List<BeaconBatteryLevel> getBeaconBatteryLevels() {
		return beaconBatteryLevels;
	}

	public void setBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
		this.beaconBatteryLevels = beaconBatteryLevels;
	}
	
	public long getLatestBt() {
		return latestBt;
	}
	
	public void setLatestBt(long latestBt) {
		this.latestBt = latestBt;
	}
	
    public double getLatestLat() {
		return latestLat;
	}

	public double getLatestLng() {
		return latestLng;
	}

	public long getLatestGeoTimestamp() {
		return latestGeoTimestamp;
	}
	
	/**
	 * Latitude, longitude and their timestamp have no separate setters, so they can only change
	 * together and always describe the same fix.
	 */
	public void setLatestLatLng(double latestLat, double latestLng, long timestamp) {
		this.latestLat = latestLat;
		this.latestLng = latestLng;
		this.latestGeoTimestamp = timestamp;
	}

}
