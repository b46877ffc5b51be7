/*
 * One meeting day: a display title plus its timeslots. parseFrom reformats the JSON date for
 * display and hands the timeslots array to Parser, which produces the MeetingTimeslot list.
 */
package com.zenredor.util.model;

import com.zenredor.util.DateFormatter;
import com.zenredor.util.webservice.Parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

public class MeetingDate implements Serializable {

    String dateTitle;

    ArrayList<MeetingTimeslot> timeslots;

    public MeetingDate() {
        super();
    }

    public MeetingDate(String dateTitle, ArrayList<MeetingTimeslot> timeslots) {

        this.dateTitle = dateTitle;

        this.timeslots = timeslots;
    }

    public String getDateTitle() {

        return dateTitle;
    }

    public void setDateTitle(String dateTitle) {

        this.dateTitle = dateTitle;
    }

    public ArrayList<MeetingTimeslot> getTimeslots() {

        return timeslots;
    }

    public void setTimeslots(ArrayList<MeetingTimeslot> timeslots) {

        this.timeslots = timeslots;
    }

    /**
     * Parse meeting date from JSON object
     */
    public static MeetingDate parseFrom(JSONObject object) throws Exception {

        // Converts a yyyy-MM-dd date string into a weekday name followed by dd/MM/yyyy. date and
        // timeslots are required keys; getString and getJSONArray throw JSONException when either
        // is missing, so no partial MeetingDate is returned.
        String dateTitle = DateFormatter.formatStringDateFromString("yyyy-MM-dd", "EEEE dd/MM/yyyy", TimeZone.getDefault().getDisplayName(), object.getString("date"));
        ArrayList<MeetingTimeslot> timeslots = Parser.parseMeetingTimeslots(object.getJSONArray("timeslots"));

        MeetingDate date = new MeetingDate(dateTitle, timeslots);

        return date;
    }
}
