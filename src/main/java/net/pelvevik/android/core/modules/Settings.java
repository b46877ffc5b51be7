/*
 * Configuration object holding an app key, beacon UUID and NID lists, bluetooth on/off cycle
 * times, send flags, a starting tx value, a foreground-only flag and two geo zones, medium and
 * high. Every option uses a boxed type, so any of them may be null. Each getter returns the stored
 * reference, and toString renders every field in declaration order.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventTask;

public final class Settings implements Transferable {
    private String appKey;
    /**
     * List references are kept as passed in; a caller that changes a list it supplied or received
     * changes these settings too.
     */
    private List<String> beaconUUIDs;
    private List<String> beaconNIDs;

    /**
     * Boxed Long, so a null passed to the constructor or setter survives, and unboxing it to long
     * throws NullPointerException.
     */
    private Long bluetoothCycleOnTime;
    private Long bluetoothCycleOffTime;

    /**
     * Three independent Boolean flags; null is a third state distinct from false, and code that
     * tests one with if or ! must guard against null first.
     */
    private Boolean sendRawData;
    private Boolean sendPositionData;
    private Boolean sendBeaconBatteryLevel;


    private Double startingTx;

    private Boolean foregroundOnly;

    /**
     * The geo options form two groups of four, a centre latitude and longitude plus an Integer
     * radius and frequency for the medium zone and again for the high zone, with geoEnabled as the
     * switch.
     */
    private Boolean geoEnabled;
    private Double geoMediumLat;
    private Double geoMediumLng;
    private Integer geoMediumRadius;
    private Integer geoMediumFrequency;
    private Double geoHighLat;
    private Double geoHighLng;
    private Integer geoHighRadius;
    private Integer geoHighFrequency;

    /**
     * Parameters follow field declaration order. Several neighbours share a type (two Longs, three
     * Booleans, Double pairs, Integer pairs), so passing two of them in swapped order still
     * compiles and is caught by no check.
     */
    public Settings(String appKey, List<String> beaconUUIDs, List<String> beaconNIDs, Long bluetoothCycleOnTime, Long bluetoothCycleOffTime, Boolean sendRawData, Boolean sendPositionData, Boolean sendBeaconBatteryLevel, Double startingTx, Boolean foregroundOnly, Boolean geoEnabled, Double geoMediumLat, Double geoMediumLng, Integer geoMediumRadius, Integer geoMediumFrequency, Double geoHighLat, Double geoHighLng, Integer geoHighRadius, Integer geoHighFrequency) {
        this.appKey = appKey;
        this.beaconUUIDs = beaconUUIDs;
        this.beaconNIDs = beaconNIDs;
        this.bluetoothCycleOnTime = bluetoothCycleOnTime;
        this.bluetoothCycleOffTime = bluetoothCycleOffTime;
        this.sendRawData = sendRawData;
        this.sendPositionData = sendPositionData;
        this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
        this.startingTx = startingTx;
        this.foregroundOnly = foregroundOnly;
        this.geoEnabled = geoEnabled;
        this.geoMediumLat = geoMediumLat;
        this.geoMediumLng = geoMediumLng;
        this.geoMediumRadius = geoMediumRadius;
        this.geoMediumFrequency = geoMediumFrequency;
        this.geoHighLat = geoHighLat;
        this.geoHighLng = geoHighLng;
        this.geoHighRadius = geoHighRadius;
        this.geoHighFrequency = geoHighFrequency;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Returns the live list, not a copy; changes made through it show up in this Settings object.
     */
    public List<String> getBeaconUUIDs() {
        return beaconUUIDs;
    }

    public void setBeaconUUIDs(List<String> beaconUUIDs) {
        this.beaconUUIDs = beaconUUIDs;
    }

    public List<String> getBeaconNIDs() {
        return beaconNIDs;
    }

    public void setBeaconNIDs(List<String> beaconNIDs) {
        this.beaconNIDs = beaconNIDs;
    }

    /**
     * May return null; assigning the result to a primitive long unboxes it and throws on null.
     */
    public Long getBluetoothCycleOnTime() {
        return bluetoothCycleOnTime;
    }

    public void setBluetoothCycleOnTime(Long bluetoothCycleOnTime) {
        this.bluetoothCycleOnTime = bluetoothCycleOnTime;
    }

    public Long getBluetoothCycleOffTime() {
        return bluetoothCycleOffTime;
    }

    public void setBluetoothCycleOffTime(Long bluetoothCycleOffTime) {
        this.bluetoothCycleOffTime = bluetoothCycleOffTime;
    }

    public Boolean getSendRawData() {
        return sendRawData;
    }

    public void setSendRawData(Boolean sendRawData) {
        this.sendRawData = sendRawData;
    }

    public Boolean getSendPositionData() {
        return sendPositionData;
    }

    public void setSendPositionData(Boolean sendPositionData) {
        this.sendPositionData = sendPositionData;
    }
    
    public Boolean getSendBeaconBatteryLevel() {
		return sendBeaconBatteryLevel;
	}

	public void setSendBeaconBatteryLevel(Boolean sendBeaconBatteryLevel) {
		this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
	}

	/**
	 * Double rather than double, so an unset value reads back as null instead of 0.0.
	 */
	public Double getStartingTx() {
        return startingTx;
    }

    public void setStartingTx(Double startingTx) {
        this.startingTx = startingTx;
    }

    /**
     * Same null rule as the other Boolean options; an unboxing test such as if
     * (getForegroundOnly()) throws when the field was never set.
     */
    public Boolean getForegroundOnly() {
        return foregroundOnly;
    }

    public void setForegroundOnly(Boolean foregroundOnly) {
        this.foregroundOnly = foregroundOnly;
    }

    public Boolean getGeoEnabled() {
        return geoEnabled;
    }

    public void setGeoEnabled(Boolean geoEnabled) {
        this.geoEnabled = geoEnabled;
    }

    public Double getGeoMediumLat() {
        return geoMediumLat;
    }

    public void setGeoMediumLat(Double geoMediumLat) {
        this.geoMediumLat = geoMediumLat;
    }

    public Double getGeoMediumLng() {
        return geoMediumLng;
    }

    public void setGeoMediumLng(Double geoMediumLng) {
        this.geoMediumLng = geoMediumLng;
    }

    /**
     * Radius and frequency for both zones are Integer, so either may be null even when geoEnabled
     * is true.
     */
    public Integer getGeoMediumRadius() {
        return geoMediumRadius;
    }

    public void setGeoMediumRadius(Integer geoMediumRadius) {
        this.geoMediumRadius = geoMediumRadius;
    }

    public Integer getGeoMediumFrequency() {
        return geoMediumFrequency;
    }

    public void setGeoMediumFrequency(Integer geoMediumFrequency) {
        this.geoMediumFrequency = geoMediumFrequency;
    }

    public Double getGeoHighLat() {
        return geoHighLat;
    }

    public void setGeoHighLat(Double geoHighLat) {
        this.geoHighLat = geoHighLat;
    }

    public Double getGeoHighLng() {
        return geoHighLng;
    }

    public void setGeoHighLng(Double geoHighLng) {
        this.geoHighLng = geoHighLng;
    }

    public Integer getGeoHighRadius() {
        return geoHighRadius;
    }

    public void setGeoHighRadius(Integer geoHighRadius) {
        this.geoHighRadius = geoHighRadius;
    }

    public Integer getGeoHighFrequency() {
        return geoHighFrequency;
    }

    public void setGeoHighFrequency(Integer geoHighFrequency) {
        this.geoHighFrequency = geoHighFrequency;
    }

    @Override
    public String toString() {
        // Starts with an EventTask.decode prefix, puts a single quote after appKey, then
        // alternates TimeHandler.decode and EventTask.decode separators before each later field,
        // and ends with a closing brace. String concatenation prints null fields as the text null
        // rather than throwing, and lists print through their own toString.
        return EventTask.decode("") +
                appKey + '\'' +
                TimeHandler.decode("") + beaconUUIDs +
                EventTask.decode("") + beaconNIDs +
                TimeHandler.decode("") + bluetoothCycleOnTime +
                EventTask.decode("") + bluetoothCycleOffTime +
                TimeHandler.decode("") + sendRawData +
                EventTask.decode("") + sendPositionData +
                TimeHandler.decode("") + sendBeaconBatteryLevel +
                EventTask.decode("") + startingTx +
                TimeHandler.decode("") + foregroundOnly +
                EventTask.decode("") + geoEnabled +
                TimeHandler.decode("") + geoMediumLat +
                EventTask.decode("") + geoMediumLng +
                TimeHandler.decode("") + geoMediumRadius +
                EventTask.decode("") + geoMediumFrequency +
                TimeHandler.decode("") + geoHighLat +
                EventTask.decode("") + geoHighLng +
                TimeHandler.decode("") + geoHighRadius +
                EventTask.decode("") + geoHighFrequency +
                '}';
    }
}
