/*
 * Describes a user's relation to another entity: the related user's id, a target id, the relation
 * text, and display details such as name, job title, headline, picture and company. parseFrom
 * reads every key with optInt or optString, so a missing value becomes 0 or an empty string and
 * absent keys never make parsing fail. The values then pass through the all-argument constructor,
 * and setters allow later edits.
 */
package com.zenredor.util.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Relation implements Serializable {

    /**
     * Ids are plain ints, and 0 is also what parseFrom stores when an id is absent.
     */
    int toThingId, userId;

    String jobTitle, headline, relation, pictureUrl, name, companyName;

    /**
     * The parameter order differs from the field declarations: jobTitle and headline come first,
     * then the two ids. Callers must follow this order, because the adjacent String and int
     * parameters can be swapped without a compile error.
     */
    public Relation(String jobTitle,
                    String headline,
                    int toThingId,
                    int userId,
                    String relation,
                    String pictureUrl,
                    String name,
                    String companyName) {

        this.jobTitle = jobTitle;

        this.headline = headline;

        this.toThingId = toThingId;

        this.userId = userId;

        this.relation = relation;

        this.pictureUrl = pictureUrl;

        this.name = name;

        this.companyName = companyName;
    }

    public String getJobTitle() {

        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {

        this.jobTitle = jobTitle;
    }

    public String getHeadline() {

        return headline;
    }

    public void setHeadline(String headline) {

        this.headline = headline;
    }

    public int getToThingId() {

        return toThingId;
    }

    public void setToThingId(int toThingId) {

        this.toThingId = toThingId;
    }

    public String getRelation() {

        return relation;
    }

    public void setRelation(String relation) {

        this.relation = relation;
    }

    public String getPictureUrl() {

        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {

        this.pictureUrl = pictureUrl;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public String getCompanyName() {

        return companyName;
    }

    public void setCompanyName(String companyName) {

        this.companyName = companyName;
    }

    public int getUserId() {

        return userId;
    }

    public void setUserId(int userId) {

        this.userId = userId;
    }

    /**
     * Parse Relation from JSON object
     *
     * @throws JSONException
     */
    public static Relation parseFrom(JSONObject object) throws JSONException {

        // Every key is optional. For example, a JSON object with only user_id set yields that id,
        // toThingId 0 and "" for all the strings.
        String jobTitle = object.optString("job_title");
        String headline = object.optString("headline");
        int toThingId = object.optInt("to_thing_id");
        int userId = object.optInt("user_id");
        String relation = object.optString("relation");
        String pictureUrl = object.optString("picture_url");
        String name = object.optString("name");
        String companyName = object.optString("company_name");

        // Create new relation from respective values
        Relation userRelation =
                new Relation(jobTitle,
                        headline,
                        toThingId,
                        userId,
                        relation,
                        pictureUrl,
                        name,
                        companyName);

        return userRelation;
    }
}
