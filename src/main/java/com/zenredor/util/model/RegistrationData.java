package com.zenredor.util.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * RegistrationData (Pojo)
 */
public class RegistrationData implements Serializable {

    /**
     *
     * ID of the user registration
     *
     */
    int mUserRegistrationId;


    /**
     *
     * company name of the user
     *
     */
    String mCompanyName;

    /**
     *
     * user name of the user
     *
     */
    String mUserName;

    /**
     *
     * Id of Community the user gets
     * initially registered for
     *
     */
    int mCommunityId;


    /**
     *
     * name of the Community the user gets
     * initially registered for
     *
     */
    String mCommunityName;

    /**
     *
     * Grip token
     *
     */
    String mGripToken;


    public RegistrationData() {

    }

    /**
     * The argument order differs from the field order: userId fills mUserRegistrationId.
     */
    public RegistrationData(int communityId, int userId, String userName, String companyName, String communityName, String gripToken) {

        this.mCommunityId = communityId;
        this.mUserRegistrationId = userId;
        this.mCommunityName = communityName;
        this.mUserName = userName;
        this.mCompanyName = companyName;
        this.mGripToken = gripToken;

    }


    /**
     * Create new registration data object from JSONObject
     */
    public static RegistrationData parseFromJson(JSONObject jsonObject) {

        // Every key is optional. Missing ints become 0 and missing strings become empty strings,
        // so parsing never throws on absent keys.
        int initialCommunityId = jsonObject.optInt("initial_community_id");
        int userRegId = jsonObject.optInt("user_registration_id");
        String userName = jsonObject.optString("first_name");
        String companyName = jsonObject.optString("company");
        // The community name is read from "event_edition_name".
        String communityName = jsonObject.optString("event_edition_name");
        String gripToken = jsonObject.optString("grip_token");


        return new RegistrationData(initialCommunityId, userRegId, userName, companyName, communityName, gripToken);
    }




    public int getCommunityId() {
        return mCommunityId;
    }

    public int getUserRegistrationId() {
        return mUserRegistrationId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public String getCommunityName() {
        return mCommunityName;
    }

    public String getmGripToken() { return mGripToken; }
}
