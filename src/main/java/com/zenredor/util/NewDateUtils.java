/*
 * Turns Unix timestamps in seconds, and "HH:mm" strings, into display strings, following one
 * date-order setting and one clock setting held on a shared instance. Callers get the instance
 * with getInstance, set both settings through init, then call a format method. Each format method
 * builds a lookup key from the settings, and sometimes a recent-or-not flag. It finds a Joda
 * pattern in that method's map and prints the time, as millis, in the device zone or a named zone.
 * Before init runs, day-first order and the 24-hour clock apply.
 */
package com.zenredor.util;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class NewDateUtils {
  public static String CONFIG_DATE_FORMAT_EURO = "DD/MM/YYYY";
  public static String CONFIG_TIME_FORMAT_24 = "24 Hour";

  private static String CONFIG_TIME_FORMAT_12 = "12 Hour";
  private static String CONFIG_DATE_FORMAT_US = "MM/DD/YYYY";
  private static String CONFIG_DATE_FORMAT_ASIA = "YYYY/MM/DD";

  /**
   * Created on the first getInstance call and reused by every later call, so settings made by init
   * reach all callers sharing it.
   */
  private static NewDateUtils instance;

  private String configDateFormat = CONFIG_DATE_FORMAT_EURO;
  private String configTimeFormat = CONFIG_TIME_FORMAT_24;

  private final static String MEETING_DETAILS_DATE_FORMAT = "EEEE MMMM d";

  /**
   * Keys join the date setting, the clock setting and the recent flag as text. For example, US, 12
   * Hour and false give "MM/DD/YYYY12 Hourfalse", and 14:05 on 7 March prints "March 07 at 2:05
   * PM" in an English locale. Recent entries show the weekday instead of the date.
   */
  private Map<String, String> NOTIFICATIONS_LIST_FORMATS = new HashMap<String, String>() {{
    put(CONFIG_DATE_FORMAT_EURO + CONFIG_TIME_FORMAT_24 + true, "EEEE 'at' HH:mm");
    put(CONFIG_DATE_FORMAT_EURO + CONFIG_TIME_FORMAT_12 + true, "EEEE 'at' h:mm a");
    put(CONFIG_DATE_FORMAT_EURO + CONFIG_TIME_FORMAT_24 + false, "dd MMMM 'at' HH:mm");
    put(CONFIG_DATE_FORMAT_EURO + CONFIG_TIME_FORMAT_12 + false, "dd MMMM 'at' h:mm a");
    put(CONFIG_DATE_FORMAT_US + CONFIG_TIME_FORMAT_24 + true, "EEEE 'at' HH:mm");
    put(CONFIG_DATE_FORMAT_US + CONFIG_TIME_FORMAT_12 + true, "EEEE 'at' h:mm a");
    put(CONFIG_DATE_FORMAT_US + CONFIG_TIME_FORMAT_24 + false, "MMMM dd 'at' HH:mm");
    put(CONFIG_DATE_FORMAT_US + CONFIG_TIME_FORMAT_12 + false, "MMMM dd 'at' h:mm a");
    put(CONFIG_DATE_FORMAT_ASIA + CONFIG_TIME_FORMAT_24 + true, "EEEE 'at' HH:mm");
    put(CONFIG_DATE_FORMAT_ASIA + CONFIG_TIME_FORMAT_12 + true, "EEEE 'at' h:mm a");
    put(CONFIG_DATE_FORMAT_ASIA + CONFIG_TIME_FORMAT_24 + false, "MMMM dd 'at' HH:mm");
    put(CONFIG_DATE_FORMAT_ASIA + CONFIG_TIME_FORMAT_12 + false, "MMMM dd 'at' h:mm a");
  }};
  /**
   * Keyed by the clock setting plus the recent flag only. Recent times show the clock time, and
   * older ones show day and month in an order set by the clock setting, so 7 March prints "07 Mar"
   * under 24 Hour and "Mar 07" under 12 Hour.
   */
  private Map<String, String> CHAT_LIST_FORMATS = new HashMap<String, String>() {{
    put(CONFIG_TIME_FORMAT_24 + true, "HH:mm");
    put(CONFIG_TIME_FORMAT_12 + true, "h:mm a");
    put(CONFIG_TIME_FORMAT_24 + false, "dd MMM");
    put(CONFIG_TIME_FORMAT_12 + false, "MMM dd");
  }};
  private Map<String, String> CHAT_MEETING_LIST_FORMATS = new HashMap<String, String>() {{
    put(CONFIG_TIME_FORMAT_24, "HH:mm EEEE MMMM dd");
    put(CONFIG_TIME_FORMAT_12, "h:mm a EEEE MMMM dd");
  }};
  private Map<String, String> EVENT_LIST_FORMATS = new HashMap<String, String>() {{
    put(CONFIG_TIME_FORMAT_24, "HH:mm");
    put(CONFIG_TIME_FORMAT_12, "h:mm");
  }};
  private Map<String, String> GENERIC_TIME_LIST_FORMATS = new HashMap<String, String>() {{
    put(CONFIG_TIME_FORMAT_24, "HH:mm");
    put(CONFIG_TIME_FORMAT_12, "h:mm a");
  }};
  private Map<String, String> DETAILED_PROFILE_DATE_LIST_FORMATS = new HashMap<String, String>() {{
    put(CONFIG_DATE_FORMAT_US, "EEEE MM/dd/yyyy");
    put(CONFIG_DATE_FORMAT_EURO, "EEEE dd/MM/yyyy");
    // The Asia patterns here and in CREATE_MEETING_DATE_LIST_FORMATS put the month before the day,
    // so 2024-03-07 prints as 2024/03/07.
    put(CONFIG_DATE_FORMAT_ASIA, "EEEE yyyy/MM/dd");
  }};
  private Map<String, String> CREATE_MEETING_DATE_LIST_FORMATS = new HashMap<String, String>() {{
    put(CONFIG_DATE_FORMAT_US, "MM-dd-yyyy");
    put(CONFIG_DATE_FORMAT_EURO, "dd-MM-yyyy");
    put(CONFIG_DATE_FORMAT_ASIA, "yyyy-MM-dd");
  }};
  /**
   * The quoted \n is a real line break inside a literal, so 7 March prints as "Mar" over "7" for
   * US order and "7" over "Mar" otherwise.
   */
  private Map<String, String> MEETING_LIST_DATE_LIST_FORMATS = new HashMap<String, String>() {{
    put(CONFIG_DATE_FORMAT_US, "MMM'\n'd");
    put(CONFIG_DATE_FORMAT_EURO, "d'\n'MMM");
    put(CONFIG_DATE_FORMAT_ASIA, "d'\n'MMM");
  }};
  private Map<String, String> HOMEFEED_MEETING_DATE_LIST_FORMATS = new HashMap<String, String>() {{
    put(CONFIG_DATE_FORMAT_US, "MMMM' 'd");
    put(CONFIG_DATE_FORMAT_EURO, "d' 'MMMM");
    put(CONFIG_DATE_FORMAT_ASIA, "d' 'MMMM");
  }};

  /**
   * The first call builds the object with the default settings.
   */
  public static NewDateUtils getInstance() {
    if (instance == null) {
      instance = new NewDateUtils();
    }
    return instance;
  }

  /**
   * Values should match the CONFIG constants, ignoring case; any other value falls back to
   * CONFIG_DATE_FORMAT_EURO or CONFIG_TIME_FORMAT_24.
   */
  public void init(String dateFormat, String timeFormat) {
    // The caller's own spelling is stored, such as "24 hour", which is why lookups compare keys
    // ignoring case.
    configDateFormat = matchesAny(dateFormat, CONFIG_DATE_FORMAT_EURO, CONFIG_DATE_FORMAT_US, CONFIG_DATE_FORMAT_ASIA) ? dateFormat : CONFIG_DATE_FORMAT_EURO;
    configTimeFormat = matchesAny(timeFormat, CONFIG_TIME_FORMAT_24, CONFIG_TIME_FORMAT_12) ? timeFormat : CONFIG_TIME_FORMAT_24;
  }

  /**
   * A null value matches nothing, since equalsIgnoreCase returns false for null, so init falls
   * back to the default.
   */
  private static boolean matchesAny(String value, String... options) {
    for (String option : options) {
      if (option.equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  public String formatNotificationsDate(long timestamp, boolean isRecentTimestamp) {
    // Seconds are multiplied by 1000 to give Joda millis, and the device default zone is read anew
    // on every call.
    return DateTimeFormat.forPattern(getTimeOrDateFormat(NOTIFICATIONS_LIST_FORMATS, configDateFormat + configTimeFormat + isRecentTimestamp))
        .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault())).print(timestamp * 1000);
  }

  public String formatChatTime(long timestamp, boolean isRecentTimestamp) {
    // With no zone set on the formatter, Joda prints in its default zone.
    return DateTimeFormat.forPattern(getTimeOrDateFormat(CHAT_LIST_FORMATS, configTimeFormat + isRecentTimestamp)).print(timestamp * 1000);
  }

  public String formatTime(long timestamp, String timeZone) {
    final String format = getTimeOrDateFormat(GENERIC_TIME_LIST_FORMATS, configTimeFormat);
    // An unknown ID makes forID throw, which leaves UTC in place; a null ID gives Joda's default
    // zone rather than UTC.
    DateTimeZone timeZoneObject = DateTimeZone.UTC;
    try {
      timeZoneObject = DateTimeZone.forID(timeZone);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return DateTimeFormat.forPattern(format).withZone(timeZoneObject).print(timestamp * 1000);
  }

  public String formatChatMeetingTime(long timestamp, String timeZone) {
    final String format = getTimeOrDateFormat(CHAT_MEETING_LIST_FORMATS, configTimeFormat);
    DateTimeZone zone = DateTimeZone.UTC;
    try {
      zone = DateTimeZone.forID(timeZone);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return DateTimeFormat.forPattern(format).withZone(zone).print(timestamp * 1000);
  }

  public String formatEventListTime(long timestamp, String timezone) {
    // The 12-hour event pattern has no AM/PM field, so 14:05 prints "2:05", while 24 Hour gives
    // "14:05".
    final String format = getTimeOrDateFormat(EVENT_LIST_FORMATS, configTimeFormat);
    DateTimeZone zone = DateTimeZone.UTC;
    try {
      zone = DateTimeZone.forID(timezone);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return DateTimeFormat.forPattern(format).withZone(zone).print(timestamp * 1000);
  }

  public String formatTime(String time) {
    final String format = getTimeOrDateFormat(GENERIC_TIME_LIST_FORMATS, configTimeFormat);
    // Input must be 24-hour "HH:mm". Under 12 Hour, "14:05" prints "2:05 PM", and text that fails
    // to parse throws IllegalArgumentException to the caller.
    return DateTimeFormat.forPattern(format).print(DateTimeFormat.forPattern("HH:mm").parseLocalTime(time));
  }

  public String formatDetailedProfileMeetingDate(long timestamp, String timezone) {
    final String format = getTimeOrDateFormat(DETAILED_PROFILE_DATE_LIST_FORMATS, configDateFormat);
    // There is no UTC fallback here: an unknown ID throws from forID to the caller, and the next
    // two methods and formatMeetingDetailsDate behave the same way.
    return DateTimeFormat.forPattern(format)
        .withZone(DateTimeZone.forID(timezone)).print(timestamp * 1000);
  }

  public String formatMeetingListDate(long timestamp, String timezone) {
    final String format = getTimeOrDateFormat(MEETING_LIST_DATE_LIST_FORMATS, configDateFormat);
    return DateTimeFormat.forPattern(format).withZone(DateTimeZone.forID(timezone)).print(timestamp * 1000);
  }

  public String formatHomefeedMeetingListDate(long timestamp, String timezone) {
    final String format = getTimeOrDateFormat(HOMEFEED_MEETING_DATE_LIST_FORMATS, configDateFormat);
    return DateTimeFormat.forPattern(format).withZone(DateTimeZone.forID(timezone)).print(timestamp * 1000);
  }

  public String formatCreateMeetingDate(long timestamp) {
    final String format = getTimeOrDateFormat(CREATE_MEETING_DATE_LIST_FORMATS, configDateFormat);
    // No zone is set, so the date is taken in Joda's default zone, and near midnight it can differ
    // from what the zoned overload prints.
    return DateTimeFormat.forPattern(format).print(timestamp * 1000);
  }

  public String formatCreateMeetingDate(long timestamp, String timezone) {
    final String format = getTimeOrDateFormat(CREATE_MEETING_DATE_LIST_FORMATS, configDateFormat);
    // TimeZone.getTimeZone turns an unknown ID into GMT instead of throwing, so this overload does
    // not fail on a bad zone name.
    return DateTimeFormat.forPattern(format).withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(timezone))).print(timestamp * 1000);
  }

  public String formatMeetingDetailsDate(long timestamp, String timeZone) {
    // The pattern ignores both settings, so a Thursday 7 March prints "Thursday March 7" in an
    // English locale.
    return DateTimeFormat.forPattern(MEETING_DETAILS_DATE_FORMAT).withZone(DateTimeZone.forID(timeZone)).print(timestamp * 1000);
  }

  /**
   * Keys match ignoring case, so "24 hour" finds "24 Hour". With no match the result is an empty
   * pattern, which Joda rejects; init keeps the config values among the keys.
   */
  private String getTimeOrDateFormat(Map<String, String> map, String key) {
    // Linear scan over a map of at most twelve keys; the first case-insensitive match wins, and no
    // map holds keys that differ only by case.
    String result = "";
    for (String format : map.keySet()) {
      if (format.equalsIgnoreCase(key)) {
        return map.get(format);
      }
    }


    return result;
  }
}
