/*
 * One timeslot within a meeting day: start and end text, a display label and the locations offered
 * for it. parseFrom reads the two times, builds the label from them and delegates the locations
 * array to Parser.
 */
package com.zenredor.util.model;

import com.zenredor.util.webservice.Parser;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class MeetingTimeslot implements Serializable {

    /**
     * Neither constructor sets displayString. Only parseFrom or setDisplayString fills it, so
     * otherwise it stays null.
     */
    String startTime, endTime, displayString;

    ArrayList<MeetingLocation> locations;

    public MeetingTimeslot() {

        super();
    }

    public MeetingTimeslot(String startTime, String endTime, ArrayList<MeetingLocation> locations) {

        this.startTime = startTime;

        this.endTime = endTime;

        this.locations = locations;
    }

    public String getStartTime() {

        return startTime;
    }

    public void setStartTime(String startTime) {

        this.startTime = startTime;
    }

    public String getEndTime() {

        return endTime;
    }

    public void setEndTime(String endTime) {

        this.endTime = endTime;
    }

    public ArrayList<MeetingLocation> getLocations() {

        return locations;
    }

    public void setLocations(ArrayList<MeetingLocation> locations) {

        this.locations = locations;
    }

    public String getDisplayString() {

        return displayString;
    }

    public void setDisplayString(String displayString) {

        this.displayString = displayString;
    }

    /**
     * Parse meeting timeslot from JSON object
     */
    public static MeetingTimeslot parseFrom(JSONObject object) throws Exception {

        // get JSON param values
        String startTime = object.getString("time_start");
        // time_start, time_end and locations are all required. A missing key throws JSONException
        // out of parseFrom.
        String endTime = object.getString("time_end");

        // create time display string
        String displayString = String.format("%s - %s", startTime, endTime);

        // parse locations
        ArrayList<MeetingLocation> locations = Parser.parseMeetingLocations(object.getJSONArray("locations"));

        MeetingTimeslot timeslot = new MeetingTimeslot(startTime, endTime, locations);

        // The label joins the raw strings with " - ": time_start "09:00" and time_end "09:30" give
        // "09:00 - 09:30". No time parsing happens here.
        timeslot.setDisplayString(displayString);

        return timeslot;
    }
}
