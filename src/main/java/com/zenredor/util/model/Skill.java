package com.zenredor.util.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A skill of a user, as listed in the legacy user JSON under "skills" and "common_skills".
 */
public class Skill implements Serializable {

    long id;
    String name;

    public Skill(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * parse skill from JSONObject; "name" is required and throws if absent, a missing id is 0.
     *
     * @throws org.json.JSONException
     */
    public static Skill parseFrom(JSONObject skillJSONObject) throws JSONException {
        long id = skillJSONObject.optLong("id");
        // getString throws JSONException when "name" is missing, and the whole parse fails with
        // it.
        String name = skillJSONObject.getString("name");
        return new Skill(id, name);
    }
}
