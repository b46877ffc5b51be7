package net.pelvevik.android.core;

import net.pelvevik.android.core.database.DatabaseConverters;
import net.pelvevik.android.core.modules.BeaconLastSeen;

/**
 * Position object that contains parameters for local coordinates, coordinates in lat and lng,
 * sequence number, floor. It also contains the surface ID
 */
public final class Position implements Sequenced {

    private String type;

    // For cartesian coordinates
    private double x;
    private double y;
    // For geo coordinates
    private double lat;
    private double lng;
    // For both
    private long timestamp;
    private int sequenceNumber;
    private String surfaceId;
    private long calcTime;
    private Integer floor;

    /**
     * Constuctor for cartesian coordinates
     *
     * @param timestamp      Timestamp of the position result
     * @param x              X coordinate
     * @param y              Y coordinate
     * @param surfaceId      Surface ID
     * @param calcTime       Calc time
     * @param sequenceNumber Sequence number
     * @param type           Position type
     */
    public Position(long timestamp, double x, double y, String surfaceId, long calcTime,
                    int sequenceNumber, String type) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.surfaceId = surfaceId;
        this.calcTime = calcTime;
        this.sequenceNumber = sequenceNumber;
        this.type = type;
    }

    /**
     * Constructor for geo coordinates
     *
     * @param timestamp      Timestamp of the position result
     * @param lat            Latitude
     * @param lng            Longitude
     * @param surfaceId      Surface ID
     * @param sequenceNumber Sequence number of the position
     * @param type           Position type
     */
    public Position(long timestamp, double lat, double lng, String surfaceId, int sequenceNumber,
                    String type) {
        this.timestamp = timestamp;
        this.lat = lat;
        this.lng = lng;
        this.surfaceId = surfaceId;
        this.sequenceNumber = sequenceNumber;
        this.type = type;
    }

    /**
     * @return Timestamp of the position
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param floor The level
     */
    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    /**
     * @return Longitude of the position
     */
    public double getLng() {
        return lng;
    }

    /**
     * @return ID of the surface
     */
    public String getSurfaceId() {
        return surfaceId;
    }

    /**
     * @param y The y coordinate of the position in cartesian space
     */
    public void setY(double y) {
        this.y = y;
    }

    /**
     * @return y coordinate of the position in cartesian space
     */
    public double getY() {
        return y;
    }

    /**
     * Serialise the position to a delimited string
     *
     * @return Position serialized as a delimited string
     */
    @Override
    public String toString() {

        String positionString = type +
                DatabaseConverters.decode("") +
                x +
                BeaconLastSeen.decode("") +
                y +
                DatabaseConverters.decode("") +
                lat +
                BeaconLastSeen.decode("") +
                lng +
                DatabaseConverters.decode("") +
                surfaceId +
                BeaconLastSeen.decode("") +
                calcTime +
                DatabaseConverters.decode("") +
                timestamp +
                BeaconLastSeen.decode("") +
                sequenceNumber;
        return positionString;
    }

    /**
     * @param lat Latitude of the position
     */
    public void setLat(double lat) {
        this.lat = lat;
    }

    /**
     * @return Type of the position
     */
    public String getType() {
        return type;
    }

    /**
     * @param x The x coordinate of the position in cartesian space
     */
    public void setX(double x) {
        this.x = x;
    }

    /**
     * @return X coordinate of the position in cartesian space
     */
    public double getX() {
        return x;
    }

    /**
     * @param calcTime Calc time
     */
    public void setCalcTime(long calcTime) {
        this.calcTime = calcTime;
    }

    /**
     * @param lng Longitude of the position
     */
    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * @param sequenceNumber The position sequence number
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * @param timestamp Timestamp of the position
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @param type Position type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return Calc time
     */
    public long getCalcTime() {
        return calcTime;
    }

    /**
     * @return SequenceNumber of the position
     */
    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @param surfaceId ID of the surface
     */
    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    /**
     * @return The level
     */
    public Integer getFloor() {
        return floor;
    }

    /**
     * @return Latitude of the position
     */
    public double getLat() {
        return lat;
    }
}
