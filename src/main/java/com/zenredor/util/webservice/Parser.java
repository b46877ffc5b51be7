/*
 * Turns web service JSON into app models. Both translation methods accept a response with or
 * without a "data" wrapper and keep only string values. They turn a literal backslash-n into a
 * newline and unescape Java escapes. parseTranslation maps the result onto a new Translation
 * through Gson. mergeTranslation instead writes each key into the same-named field of an existing
 * Translation by reflection, then adds the map. The list parsers hand each array element, in
 * order, to the model's parseFrom.
 */
package com.zenredor.util.webservice;

import android.util.Log;

import com.google.gson.Gson;
import com.zenredor.util.model.MeetingLocation;
import com.zenredor.util.model.MeetingTimeslot;
import com.zenredor.util.model.Translation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

    public static Translation parseTranslation(JSONObject response) throws Exception {

        JSONObject jsonData;
        try {
            // If there is no "data" key, or its value is not an object, the response itself is
            // treated as the string map.
            jsonData = response.getJSONObject("data");
        } catch (JSONException e) {
            jsonData = response;
        }

        JSONObject jsonObject = new JSONObject();

        Map<String, String> translationMap = new HashMap<>();

        //exclude non-string key : values
        Iterator<String> iterator = jsonData.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Numbers, booleans, JSONObject.NULL, nested objects and arrays are all dropped.
            if (jsonData.get(key) instanceof String) {
                // For example, a value holding a backslash followed by n, such as Hi\nthere,
                // becomes two lines before unescapeJava handles any other escapes.
                String val = jsonData.get(key).toString().replace("\\n", "\n");
                jsonObject.put(key, StringEscapeUtils.unescapeJava(val));
                translationMap.put(key, StringEscapeUtils.unescapeJava(val));
            }
        }

        Gson gson = new Gson();
        // Gson fills the Translation fields whose names match the keys. The full map is stored
        // separately, so keys without a field remain available.
        Translation translation = gson.fromJson(jsonObject.toString(), Translation.class);
        translation.setTranslationMap(translationMap);

        return translation;
    }

    public static Translation mergeTranslation(JSONObject response, Translation currentTranslation) throws Exception {

        JSONObject jsonData;
        try {
            jsonData = response.getJSONObject("data");
        } catch (JSONException e) {
            jsonData = response;
        }

        JSONObject jsonObject = new JSONObject();
        Map<String, String> translationMap = new HashMap<>();

        //exclude non-string key : values
        Iterator<String> iterator = jsonData.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (jsonData.get(key) instanceof String) {
                String val = jsonData.get(key).toString().replace("\\n", "\n");
                jsonObject.put(key, StringEscapeUtils.unescapeJava(val));
                translationMap.put(key, StringEscapeUtils.unescapeJava(val));
            }
        }

        //set downloaded value to client translation if key exists
        Iterator<String> freshDownloadedStringsIterator = jsonObject.keys();
        while (freshDownloadedStringsIterator.hasNext()) {
            String key = freshDownloadedStringsIterator.next();
            try {
                // A key with no declared field of that name, or a field that set cannot write, is
                // logged and skipped; the other keys still apply.
                Field f = currentTranslation.getClass().getDeclaredField(key);
                f.set(currentTranslation, jsonObject.getString(key));
            } catch (Exception e) {
                Log.e("TRANSLATIONS", "Key received in client translation if not found in Translation object");
            }
        }

        currentTranslation.addTranslationMap(translationMap);

        return currentTranslation;
    }

    public static ArrayList<MeetingTimeslot> parseMeetingTimeslots(JSONArray dataArray) throws Exception {
        ArrayList<MeetingTimeslot> meetingTimeslotsArray = new ArrayList<>();
        // An empty array yields an empty list. An element that is not an object makes
        // getJSONObject throw, which fails the whole parse.
        for (int i = 0; i < dataArray.length(); i++) {
            meetingTimeslotsArray.add(MeetingTimeslot.parseFrom(dataArray.getJSONObject(i)));
        }
        return meetingTimeslotsArray;
    }

    public static ArrayList<MeetingLocation> parseMeetingLocations(JSONArray dataArray) throws Exception {
        ArrayList<MeetingLocation> meetingLocations = new ArrayList<>();
        // Keeps the array order, and like the timeslot parser it fails on the first element that
        // is not an object.
        for (int i = 0; i < dataArray.length(); i++) {
            meetingLocations.add(MeetingLocation.parseFrom(dataArray.getJSONObject(i)));
        }
        return meetingLocations;
    }
}
