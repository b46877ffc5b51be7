/*
 * Work position entry for a profile: title, company, current flag, optional start and end dates,
 * summary and visibility. parseFrom reads the JSON values, and the constructor converts the date
 * strings to Calendar through DateUtil, leaving a date null when its string is blank or fails to
 * parse. The year getters format those calendars for display and map a year of 0002 to special
 * strings.
 */
package com.zenredor.util.model;

import com.zenredor.util.DateUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Position implements Serializable {

    int id;
    String title;
    String companyName;
    boolean isCurrent;
    /**
     * Null when the input string was blank or could not be parsed. The year getters then return
     * null.
     */
    Calendar startDate;
    Calendar endDate;
    String summary;
    boolean isVisible;

    public Position(int id,
                    String title,
                    String companyName,
                    boolean isCurrent,
                    String startDate,
                    String endDate,
                    String summary,
                    boolean isVisible) {
        super();

        this.id = id;
        this.title = title;
        this.companyName = companyName;
        this.isCurrent = isCurrent;

        // Both conversions share one try block. If the start date throws ParseException, the end
        // date is not attempted and stays null too; the trace is printed and the constructor still
        // finishes.
        try {
            if (StringUtils.isNotBlank(startDate)) {
                this.startDate = DateUtil.stringToCalendar(startDate);
            }

            if (StringUtils.isNotBlank(endDate)) {
                this.endDate = DateUtil.stringToCalendar(endDate);

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.summary = summary;
        this.isVisible = isVisible;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCompanyName() {
        return companyName;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public String getStartDateYear() {
        if (startDate == null) {
            return null;
        }

        // The yyyy pattern pads to four digits, so year 2 formats as "0002" and is returned as
        // "X". Any other year is returned as formatted.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        String formattedDate = sdf.format(this.startDate.getTime());

        return formattedDate.equals("0002") ? "X" : formattedDate;
    }

    public String getEndDateYear() {
        if (this.endDate == null) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        String formattedDate = sdf.format(this.endDate.getTime());

        // Same 0002 check as the start year, but here it yields an empty string instead of "X".
        return formattedDate.equals("0002") ? "" : formattedDate;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * parse position from JSONObject
     *
     * @throws org.json.JSONException
     */
    public static Position parseFrom(JSONObject positionJSONObject) throws JSONException {

        // Parse Standard values
        int id = positionJSONObject.optInt("id");
        // id falls back to 0 through optInt, while title and company_name are required and throw
        // JSONException when missing. A missing start_date or end_date becomes "", which the
        // constructor treats as blank and leaves null.
        String title = positionJSONObject.getString("title");
        String companyName = positionJSONObject.getString("company_name");
        boolean isCurrent = positionJSONObject.optBoolean("is_current");
        String startDate = positionJSONObject.optString("start_date");
        String endDate = positionJSONObject.optString("end_date");
        String summary = positionJSONObject.optString("summary");
        // Visibility defaults to true when absent, while is_current above defaults to false.
        boolean isVisible = positionJSONObject.optBoolean("is_visible", true);

        // Create new position from respective values
        Position position =
                new Position(id,
                        title,
                        companyName,
                        isCurrent,
                        startDate,
                        endDate,
                        summary,
                        isVisible);

        // return parsed result
        return position;
    }
}
