/*
 * Value object for a bookable meeting location: a name plus location, container and slot ids. It
 * is filled either through setters or from JSON by parseFrom, which requires every key.
 */
package com.zenredor.util.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MeetingLocation implements Serializable {

    String locationName;

    long locationId;

    long containerId;

    long slotId;

    public MeetingLocation() {
        super();
    }

    /**
     * Stores the values as given, with no validation of the ids.
     */
    public MeetingLocation(String locationName, long locationId, long containerId, long slotId) {

        this.locationName = locationName;

        this.locationId = locationId;

        this.containerId = containerId;

        this.slotId = slotId;
    }

    public String getLocationName() {

        return locationName;
    }

    public void setLocationName(String locationName) {

        this.locationName = locationName;
    }

    public long getLocationId() {

        return locationId;
    }

    public void setLocationId(long locationId) {

        this.locationId = locationId;
    }

    public long getContainerId() {

        return containerId;
    }

    public void setContainerId(long containerId) {

        this.containerId = containerId;
    }

    public long getSlotId() {

        return slotId;
    }

    public void setSlotId(long slotId) {

        this.slotId = slotId;
    }

    /**
     * Parse meeting location from JSON object
     */
    public static MeetingLocation parseFrom(JSONObject object) throws Exception {

        // All four keys are required: getString and getLong throw JSONException if any is missing,
        // so parseFrom never returns a partly filled location. getLong also accepts a numeric
        // value sent as a string.
        String locationName = object.getString("location_name");
        long locationId = object.getLong("location_id");
        long containerId = object.getLong("container_id");
        long slotId = object.getLong("slot_id");

        // Ids are kept as long, so ids larger than the int range are preserved.
        MeetingLocation location = new MeetingLocation(locationName, locationId, containerId, slotId);

        return location;
    }
}
