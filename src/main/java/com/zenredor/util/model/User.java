/*
 * Models one user profile, built mostly through parseFrom: required keys id, location and name are
 * read with throwing getters, optional keys with opt getters and defaults, and nested arrays
 * become positions, skills, common skills, connections, communities, RTM entries and relationships
 * before the constructor and setters fill the object. updateUser copies another instance's profile
 * fields onto this one in place. Several getters derive values instead of returning raw fields:
 * getUserType picks a type from the wef, Facebook and LinkedIn ids, getOneliner and
 * getProfileImage substitute fallbacks, and the settings percentages scale stored levels by 50.
 */
package com.zenredor.util.model;

import android.util.Log;

import at.intros.api.models.CommonConnection;
import at.intros.api.models.ExtraInfo;

import com.google.gson.Gson;
import com.zenredor.App;
import com.zenredor.util.DateUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    public static final String TAG = "User";

    /**
     * Set by parseFrom only when its key is present, and not carried over by updateUser.
     */
    private String NAId;

    /**
     * Result of getUserType; GRIPCODE covers both users with wef data and users with neither a
     * Facebook nor a LinkedIn id.
     */
    public enum Type {
        GRIPCODE,
        LINKEDIN,
        FACEBOOK
    }

    private String industry;

    /**
     * Stays 0 unless the JSON carries a non-null rtm_score.
     */
    private double rtmScore;

    /**
     * Null unless the JSON has a non-null rtm array; updateUser copies the list reference, not its
     * entries.
     */
    private ArrayList<RTMModel> rtmList;

    /**
     * Null unless the JSON holds a relationships array; updateUser leaves it unchanged.
     */
    private ArrayList<Relationship> relationship;

    private String defaultMeetingLocation;

    /**
     * Filled by Gson from the extra_info object; null when that key is absent or not an object.
     */
    private ExtraInfo extraInfo;

    private String summary;
    private String headline;
    private String linkedInId;
    private String facebookId;
    private String fullName, location;
    private String email;
    private String profileImage;
    /**
     * Read from the profile_url key when it is present and non-null.
     */
    private String pubicLinkedInProfileUrl;
    private String accessToken;
    private String oneLiner;
    private boolean didAnswerYes;
    private boolean hasAnswered;

    /**
     * parseFrom reads lat, lng and distance with optDouble, so a missing key leaves NaN rather
     * than 0.
     */
    private double lat;
    private double lng;
    private double distance;

    private String profileCategory;

    /**
     * Null unless the constructor got a non-empty string that DateUtil could parse; getMatchedTime
     * formats it for display.
     */
    private Calendar matchedTime;

    private PositionList positionsList;
    private SkillList skillsList;
    /**
     * A count taken from the JSON, kept apart from commonSkillsList, which can still be null while
     * this is non-zero.
     */
    private int commonSkillsNumber = 0;

    private long id;
    /**
     * The initial 1 is always overwritten by the only constructor, and parseFrom passes 0 for a
     * missing key.
     */
    private int settingsDistance = 1;
    private int settingsCommonInterests = 1;
    private int settingsCommonSkills = 1;

    private Wef wef;

    /**
     * Taken from the data member of the action_needed_meetings object;
     * setActionNeededMeetingsMinusOne lowers it by one.
     */
    private int actionNeededMeetings = 0;
    private int gripStrength = 0;

    private ConnectionList commonConnections;
    private int commonConnectionsNumber = 0;

    /**
     * Created non-null and mutated in place: parseFrom clears and refills it through the getter,
     * which hands out this same list.
     */
    private ArrayList<Community> commonCommunities = new ArrayList<>();
    /**
     * Null unless the JSON has a non-null common_skills array.
     */
    private SkillList commonSkillsList;

    private Community community;
    private Community matchedInCommunity;
    /**
     * Mirrors current_community_id, which parseFrom also stores in App.data.
     */
    private int lastCommunitySwipedId;
    private boolean canMeet;
    private boolean canSwipe;

    private ArrayList<Long> answeredIds;// not parsed

    /**
     * Parsed from current_position, the same object that supplies a headline when none is given.
     */
    private Position currentPosition;



    //CONSTRUCTOR
    public User(long id, String summary, String headline, String linkedInId, String fullName, String location, String email, String profileImage, String accessToken, String oneLiner, double lat, double lng, double distance, int settingsDistance, int settingsCommonInterests, int settingsCommonSkills, boolean didAnswerYes, boolean hasAnswered, PositionList positionsList, SkillList skillsList, String matchedTime, int commonConnectionsNumber, int commonSkillsNumber) {
        // Only the fields passed in are set here; everything else keeps its default until a setter
        // runs, as parseFrom does right after construction.
        this.id = id;
        this.summary = summary;
        this.headline = headline;
        this.linkedInId = linkedInId;
        this.fullName = fullName;
        this.location = location;
        this.email = email;
        this.profileImage = profileImage;
        this.accessToken = accessToken;
        this.oneLiner = oneLiner;
        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
        this.settingsDistance = settingsDistance;
        this.settingsCommonInterests = settingsCommonInterests;
        this.settingsCommonSkills = settingsCommonSkills;
        this.didAnswerYes = didAnswerYes;
        this.hasAnswered = hasAnswered;
        this.positionsList = positionsList;
        this.skillsList = skillsList;
        this.commonConnectionsNumber = commonConnectionsNumber;
        this.commonSkillsNumber = commonSkillsNumber;

        // A null or empty string skips parsing, and a ParseException is printed and swallowed, so
        // either way matchedTime stays null and construction still succeeds.
        try {
            if(matchedTime != null) {
                if(matchedTime.length() > 0) {
                    this.matchedTime = DateUtil.stringToCalendar(matchedTime);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks in a fixed order: wef data wins, then a non-blank Facebook id, then a non-blank
     * LinkedIn id, else GRIPCODE. A user with both a Facebook and a LinkedIn id is FACEBOOK, and
     * whitespace-only ids count as absent.
     */
    public Type getUserType() {
        if (getWef() != null) {
            return Type.GRIPCODE;
        }
        if( StringUtils.isNotBlank(getFacebookId()) ) {
            return Type.FACEBOOK;
        }
        else if(StringUtils.isNotBlank(getLinkedInId())) {
            return Type.LINKEDIN;
        }
        else {
            return Type.GRIPCODE;
        }
    }

    public ArrayList<Community> getCommonCommunities() {
        return commonCommunities;
    }


    public Wef getWef() {
        return wef;
    }

    public void setWef(Wef wef) {
        this.wef = wef;
    }

    public boolean isWefUser() {
        return getWef() != null;
    }

    /**
     * Overwrites this instance in place so existing references see the new data. Not copied: NAId,
     * matchedTime, extraInfo, relationship, defaultMeetingLocation, commonCommunities,
     * commonSkillsList, actionNeededMeetings, lastCommunitySwipedId, canMeet and canSwipe. Lists
     * and nested objects are shared by reference with newUser.
     */
    public void updateUser(User newUser) {
        id = newUser.getId();
        summary = newUser.getSummary();
        headline = newUser.getHeadline();
        linkedInId = newUser.getLinkedInId();
        facebookId = newUser.getFacebookId();
        industry = newUser.getIndustry();
        pubicLinkedInProfileUrl = newUser.getPubicLinkedInProfileUrl();
        fullName = newUser.getName();
        email = newUser.getEmail();
        // getProfileImage never returns blank text, so a user without an image hands over the
        // placeholder string here instead of null.
        profileImage = newUser.getProfileImage();
        // A null token on newUser keeps the current one.
        if (newUser.getAccessToken() != null)
            accessToken = newUser.getAccessToken();
        lat = newUser.getLat();
        lng = newUser.getLng();
        positionsList = newUser.getPositionsList();
        skillsList = newUser.getSkillsList();
        // getOneliner may first write the translated fallback into newUser, so this copies that
        // text rather than a blank value.
        oneLiner = newUser.getOneliner();
        location = newUser.getLocation();
        distance = newUser.getDistance();
        settingsDistance = newUser.getSettingsDistance();
        settingsCommonInterests = newUser.getSettingsCommonInterests();
        settingsCommonSkills = newUser.getSettingsCommonSkills();
        commonConnectionsNumber = newUser.getCommonConnectionsNumber();
        commonSkillsNumber = newUser.getCommonSkillsNumber();
        didAnswerYes = newUser.isDidAnswerYes();
        hasAnswered = newUser.hasAnswered();
        commonConnections = newUser.getCommonConnections();
        // Contents are replaced only when newUser has a non-empty list; an empty or null list
        // leaves the current ids in place.
        if (newUser.answeredIds != null && newUser.answeredIds.size() > 0) {
            answeredIds.clear();
            answeredIds.addAll(newUser.answeredIds);
        }
        community = newUser.getCommunity();
        matchedInCommunity = newUser.getMatchedInCommunity();
        gripStrength = newUser.getGripStrength();
        currentPosition = newUser.getCurrentPosition();
        wef = newUser.getWef();
        profileCategory = newUser.getProfileCategory();
        rtmScore = newUser.getRtmScore();
        rtmList = newUser.getRtmList();
    }

    public int getActionNeededMeetings() {
        return actionNeededMeetings;
    }

    public void setActionNeededMeetings(int actionNeededMeetings) {
        this.actionNeededMeetings = actionNeededMeetings;
    }

    /**
     * Pre-decrement returns the new value: 3 becomes 2 and 2 is returned; there is no lower bound.
     */
    public int setActionNeededMeetingsMinusOne() { return --actionNeededMeetings; }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public long getId() {
        return id;
    }

    public String getSummary() {
        return summary;
    }

    public String getHeadline() {
        return headline;
    }

    public String getLinkedInId() {
        return linkedInId;
    }

    public String getName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getProfileImage() {
        // Blank or null yields a fixed placeholder string instead, so callers always get non-null,
        // non-blank text.
        if (StringUtils.isBlank(profileImage)) {
            return "http://";
        } else
            return profileImage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getSettingsDistance() {
        return settingsDistance;
    }

    public int getSettingsCommonInterests() {
        return settingsCommonInterests;
    }

    public int getSettingsCommonSkills() {
        return settingsCommonSkills;
    }

    public void setSettingsCommonSkills(int settingsCommonSkills) {this.settingsCommonSkills = settingsCommonSkills;}

    public void setSettingsCommonInterests(int settingsCommonInterests) {this.settingsCommonInterests = settingsCommonInterests;}

    public void setSettingsDistance(int settingsDistance) {this.settingsDistance = settingsDistance;}

    /**
     * Each level is multiplied by 50, so level 2 reports 100 and level 0 reports 0; the two
     * getters below work the same way.
     */
    public int getSettingsDistancePercentage() {return getSettingsDistance() * 50;}

    public int getSettingsCommonInterestsPercentage() {
        return getSettingsCommonInterests()*50;
    }

    public int getSettingsCommonSkillsPercentage() {
        return getSettingsCommonSkills()*50;
    }

    public double getDistance() {
        return distance;
    }

    public String getLocation() {
        return location;
    }

    public boolean isDidAnswerYes() {
        return didAnswerYes;
    }

    public boolean hasAnswered() {
        return hasAnswered;
    }

    public void setHasAnswered(boolean hasAnswered) {
        this.hasAnswered = hasAnswered;
    }

    public String getOneliner() {

        // The fallback is stored into the field, so later calls return the text from the first
        // fallback call even if the translation changes.
        if (oneLiner == null || StringUtils.isBlank(oneLiner)) {
            oneLiner = App.data.getTranslation().profileNoOneliner;
        }

        return oneLiner;
    }

    public String getMatchedTime() {
        if (matchedTime == null) {
            return null;
        }
        // Built per call in the default locale: unpadded day, a dot, abbreviated month name and
        // four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d. MMM yyyy", Locale.getDefault());
        return dateFormat.format(matchedTime.getTime());
    }

    public PositionList getPositionsList() {
        return positionsList;
    }

    public void setPositionsList(PositionList positionsList) {
        this.positionsList = positionsList;
    }

    public SkillList getSkillsList() { return skillsList; }

    public void setSkillsList(SkillList skillsList) { this.skillsList = skillsList; }

    public int getCommonConnectionsNumber() {
        return commonConnectionsNumber;
    }

    public int getCommonSkillsNumber() {
        return commonSkillsNumber;
    }

    public Community getCommunity() {
        return community;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    public ConnectionList getCommonConnections() {
        return commonConnections;
    }

    public void setCommonConnections(ConnectionList connections) {
        commonConnections = connections;
    }

    public SkillList getCommonSkillsList() {
        return commonSkillsList;
    }

    public void setCommonSkillsList(SkillList commonSkillsList) {
        this.commonSkillsList = commonSkillsList;
    }

    public Community getMatchedInCommunity() {
        return matchedInCommunity;
    }

    public void setMatchedInCommunity(Community matchedInCommunity) {
        this.matchedInCommunity = matchedInCommunity;
    }

    public int getGripStrength() {
        return gripStrength;
    }

    public void setGripStrength(int gripStrength) {
        this.gripStrength = gripStrength;
    }

    public Position getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(Position currentPosition) {
        this.currentPosition = currentPosition;
    }

    public String getNAId() {
        return NAId;
    }

    public void setNAId(String NAId) {
        this.NAId = NAId;
    }

    public String getPubicLinkedInProfileUrl() {
        return pubicLinkedInProfileUrl;
    }

    public void setPubicLinkedInProfileUrl(String pubicLinkedInProfileUrl) {
        this.pubicLinkedInProfileUrl = pubicLinkedInProfileUrl;
    }

    public int getLastCommunitySwipedId() {
        return lastCommunitySwipedId;
    }

    public void setLastCommunitySwipedId(int lastCommunitySwipedId) {
        this.lastCommunitySwipedId = lastCommunitySwipedId;
    }

    public String getProfileCategory() {
        return profileCategory;
    }

    public void setProfileCategory(String profileCategory) {
        this.profileCategory = profileCategory;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public double getRtmScore() {
        return rtmScore;
    }

    public void setRtmScore(double rtmScore) {
        this.rtmScore = rtmScore;
    }

    public ArrayList<RTMModel> getRtmList() {
        return rtmList;
    }

    public void setRtmList(ArrayList<RTMModel> rtmList) {
        this.rtmList = rtmList;
    }

    public ArrayList<Relationship> getRelationship() {
        return relationship;
    }

    public void setRelationship(ArrayList<Relationship> relationship) {
        this.relationship = relationship;
    }

    public String getDefaultMeetingLocation() {
        return defaultMeetingLocation;
    }

    public void setDefaultMeetingLocation(String defaultMeetingLocation) {
        this.defaultMeetingLocation = defaultMeetingLocation;
    }

    public boolean isCanMeet() {
        return canMeet;
    }

    public void setCanMeet(boolean canMeet) {
        this.canMeet = canMeet;
    }

    public boolean isCanSwipe() {
        return canSwipe;
    }

    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(ExtraInfo info) { this.extraInfo = info; }

    /**
     * id, location and name use throwing getters, so a missing key aborts the parse with
     * JSONException; most other keys are optional.
     */
    public static User parseFrom(JSONObject json) throws JSONException {

        // getInt reads the id as an int before it is widened to long.
        long id = json.getInt("id");
        String location = json.getString("location");
        String summary = json.optString("summary", App.data.getTranslation().profileNoBio);
        String headline = json.optString("headline", "");
        // With no headline but a current_position object, the headline becomes that position's
        // title and company name joined by a newline, so they show on two lines.
        if (!json.isNull("current_position") && (headline == null || headline.equals(""))) {
            JSONObject cp = json.getJSONObject("current_position");
            headline = cp.optString("title") + "\n" + cp.optString("company_name");
        }
        String linkedInId = json.optString("linked_in_id");
        String full_name = json.getString("name");
        String oneLiner = json.optString("one_liner", App.data.getTranslation().profileNoOneliner);

        String email = json.optString("email");
        // A null default leaves these fields null when the keys are missing, which getProfileImage
        // and updateUser then handle.
        String profileImageUrl = json.optString("profile_image_url", null);
        String accessToken = json.optString("access_token", null);
        double lat = json.optDouble("lat");
        double lng = json.optDouble("lng");
        double distance = json.optDouble("distance");
        // optInt yields 0 for a missing key, which the percentage getters turn into 0.
        int settingsDistance = json.optInt("setting_distance");
        int settingsInterests = json.optInt("setting_common_interrests");
        int settingsSkills = json.optInt("setting_common_skills");

        boolean hasAnswered = json.optBoolean("has_answered");
        boolean didAnswer = json.optBoolean("did_answer_yes");
        String matchedTime = json.optString("matched_time");

        int commonConnectionsNumber = json.optInt("common_connection_count");
        int commonSkillsNumber = json.optInt("common_skill_count");

        // positions and skills always end up as non-null lists, possibly empty; commonSkills and
        // commonConnections are only attached when their keys are present, so those fields can
        // stay null.
        PositionList positions = new PositionList();
        SkillList skills = new SkillList();

        SkillList commonSkills = new SkillList();
        ConnectionList commonConnections = new ConnectionList();

        // isNull is true both for a missing key and for an explicit JSON null, so either one skips
        // the block.
        if (!json.isNull("positions")) {
            JSONArray jsonArray = json.getJSONArray("positions");

            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonPos = jsonArray.getJSONObject(j);
                Position pos = Position.parseFrom(jsonPos);
                positions.add(pos);
            }
        }

        if (!json.isNull("skills")) {
            JSONArray jsonArray = json.getJSONArray("skills");

            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonSkill = jsonArray.getJSONObject(j);
                Skill skill = Skill.parseFrom(jsonSkill);
                skills.add(skill);
            }
        }

        User user = new User(id, summary, headline, linkedInId, full_name, location, email, profileImageUrl, accessToken, oneLiner, lat, lng, distance, settingsDistance, settingsInterests, settingsSkills ,didAnswer, hasAnswered, positions, skills, matchedTime, commonConnectionsNumber,commonSkillsNumber);

        // Only the data member of this nested object is used, defaulting to 0 when it is absent.
        if(!json.isNull("action_needed_meetings")) {
            int actionNeededMeetings = json.optJSONObject("action_needed_meetings").optInt("data", 0);
            user.setActionNeededMeetings(actionNeededMeetings);
        }

        if (!json.isNull("community")) {
            Community community = Community.parseFrom(json.getJSONObject("community"));
            user.setCommunity(community);
        }

        if (!json.isNull("matched_in_community")) {
            Community matchedInCommunity = Community.parseFrom(json.getJSONObject("matched_in_community"));
            user.setMatchedInCommunity(matchedInCommunity);
        }

        if (!json.isNull("common_connections")) {
            JSONArray jsonArray = json.getJSONArray("common_connections");

            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonPos = jsonArray.getJSONObject(j);
                // Each element is turned back into text so Gson can map it onto CommonConnection.
                CommonConnection conn = new Gson().fromJson(jsonPos.toString(), CommonConnection.class);
                commonConnections.add(conn);
            }
            user.setCommonConnections(commonConnections);
        }

        if (!json.isNull("common_skills")) {
            JSONArray jsonArray = json.getJSONArray("common_skills");

            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonSkill = jsonArray.getJSONObject(j);
                Skill skill = Skill.parseFrom(jsonSkill);
                commonSkills.add(skill);
            }
            user.setCommonSkillsList(commonSkills);
        }

        if (!json.isNull("current_position")) {
            Position current = Position.parseFrom(json.getJSONObject("current_position"));
            user.setCurrentPosition(current);
        }

        if (!json.isNull("facebook_id")) {
            String facebookId = json.optString("facebook_id");
            user.setFacebookId(facebookId);
        }

        if (!json.isNull("wef")) {
            // The nested object is copied through its text form before Wef reads its three fields.
            Wef wef = Wef.parseFrom(new JSONObject(json.getJSONObject("wef").toString()));
            user.setWef(wef);
        }

        // Clears the list before filling it, so it holds exactly the parsed entries, in JSON
        // order.
        if (json.has("common_communities")) {

            JSONArray jArray = json.getJSONArray("common_communities");
            user.getCommonCommunities().clear();
            for (int i = 0; i < jArray.length(); i++) {
                Community community = Community.parseFrom(jArray.getJSONObject(i));
                user.getCommonCommunities().add(community);
            }
        }

        if(json.has("newaer_id")) {
            user.setNAId(json.getString("newaer_id"));
        }

        if(json.has("profile_url") && !json.isNull("profile_url")) {
            user.setPubicLinkedInProfileUrl(json.getString("profile_url"));
        }

        if(json.has("profile_category") && !json.isNull("profile_category")) {
            user.setProfileCategory(json.getString("profile_category"));
        }

        if(json.has("industry") && !json.isNull("industry")) {
            user.setIndustry(json.getString("industry"));
        }

        if(json.has("rtm") && !json.isNull("rtm")) {

            JSONArray jArray = json.getJSONArray("rtm");
            ArrayList<RTMModel> rtmList = new ArrayList<>();

            for (int i = 0; i < jArray.length(); i++) {
                RTMModel rtm = RTMModel.parseFrom(jArray.getJSONObject(i));
                rtmList.add(rtm);
            }
            user.setRtmList(rtmList);
        }

        if(json.has("rtm_score") && !json.isNull("rtm_score")) {
            user.setRtmScore(json.getDouble("rtm_score"));
        }

        // Gson maps the object's text onto ExtraInfo; a value that is not an object leaves the
        // field null.
        if(json.optJSONObject("extra_info") != null) {
            user.setExtraInfo(new Gson().fromJson(json.optJSONObject("extra_info").toString(), ExtraInfo.class));
        }

        // Set on every parse, whether or not the key is present.
        user.setDefaultMeetingLocation(json.optString("default_meeting_location"));

        // Each entry goes through Relationship.parseFrom; the field stays null when the array is
        // missing.
        if(json.optJSONArray("relationships") != null) {
            ArrayList<Relationship> relationships = new ArrayList<>();
            for (int i = 0; i < json.optJSONArray("relationships").length(); i++) {
                relationships.add(Relationship.parseFrom(json.optJSONArray("relationships").optJSONObject(i)));
            }
            user.setRelationship(relationships);
        }

        // Both flags default to false, and grip strength to 0, when their keys are missing.
        user.setCanMeet(json.optBoolean("can_meet", false));
        user.setCanSwipe(json.optBoolean("can_swipe", false));

        user.setGripStrength(json.optInt("grip_strength", 0));
        Log.i(TAG, "Grip Strength: " + user.getGripStrength());

        // Also stores the id in App.data, so parsing any user that carries this key changes the
        // app-wide swipe community.
        if (json.has("current_community_id") && !json.isNull("current_community_id")) {
            user.setLastCommunitySwipedId(json.getInt("current_community_id"));
            App.data.setSwipeActiveCommunityId(json.getInt("current_community_id"));
        }
        return user;
    }
}
