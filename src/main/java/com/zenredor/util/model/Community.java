/*
 * Holds one community's display and membership data and builds it from a server JSON object.
 * parseFrom reads required and optional keys, turns each entry of the optional extensions array
 * into a TileButton, and fills the remaining values through setters. update copies another
 * instance's fields into this one, so an existing reference can be refreshed in place. compareTo
 * orders communities by unswiped user count, largest first.
 */
package com.zenredor.util.model;

import com.zenredor.util.adapters.CommunitiesExpandableListAdapter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Community implements Serializable, Comparable<Community> {

    public static final String TAG = "Community";

    int id;
    String name;
    String oneLiner;
    boolean hasJoined;
    /**
     * Defaults to true, the same fallback parseFrom uses when the unlocked key is absent.
     */
    boolean unlocked = true;
    boolean isPrivate;
    /**
     * Written through setEntranceCode. It is null for instances that never pass through parseFrom,
     * while parseFrom stores an empty string when ref_code is missing.
     */
    public String ref_code;
    /**
     * The default of 10 matches the fallback parseFrom uses for a missing user_count_to_unlock.
     */
    int userCountToUnlock = 10;
    String thumbnailImageUrl;
    String bigImageUrl;
    boolean swipingEnabled;
    boolean alreadyProvidedPassword;
    /**
     * Sort key for compareTo. It is not copied by update.
     */
    int unswipedUserCount = 0;
    String websiteUrl;
    String description;
    String type;
    String country;
    String city;
    User owner;
    int userCount = 0;
    int handshakeCount = 0;
    int chatMessageCount = 0;


    public  Community() {

    }

    /**
     * Sets only the core fields. isPrivate, ref_code, owner, tile buttons, the counts and the
     * descriptive strings keep their defaults until a setter assigns them, which is what parseFrom
     * does after calling this.
     */
    public Community(int id,
                     String name,
                     String oneLiner,
                     boolean hasJoined,
                     boolean unlocked,
                     boolean alreadyProvidedPassword,
                     int user_count_to_unlock,
                     String thumbnailImageUrl,
                     String bigImageUrl) {
        this.id = id;
        this.name = name;
        this.oneLiner = oneLiner;
        this.hasJoined = hasJoined;
        this.unlocked = unlocked;
        this.userCountToUnlock = user_count_to_unlock;
        this.thumbnailImageUrl = thumbnailImageUrl;
        this.bigImageUrl = bigImageUrl;
        this.alreadyProvidedPassword = alreadyProvidedPassword;
    }

    // tileButtons are used for Community Extensions
    ArrayList<TileButton> tileButtons;

    public ArrayList<TileButton> getTileButtons() {

        return tileButtons;
    }

    public void setTileButtons(ArrayList<TileButton> tileButtons) {

        this.tileButtons = tileButtons;
    }

    /**
     * Update community
     */
    public void update(Community community) {
        // Copies every field except swipingEnabled, unswipedUserCount and type, so those keep this
        // instance's own values. owner and tileButtons are assigned by reference, so both
        // instances then share the same User and the same list.
        id = community.getId();
        name = community.getName();
        oneLiner = community.getOneLiner();
        hasJoined = community.isHasJoined();
        unlocked = community.isUnlocked();
        isPrivate = community.isPrivate;
        ref_code = community.ref_code;
        userCountToUnlock = community.getUserCountToUnlock();
        thumbnailImageUrl = community.getThumbnailImageUrl();
        bigImageUrl = community.getBigImageUrl();
        city = community.getCity();
        country = community.getCountry();
        description = community.getDescription();
        websiteUrl = community.getWebsiteUrl();
        owner = community.getOwner();
        userCount = community.getUserCount();
        chatMessageCount = community.getChatMessageCount();
        handshakeCount = community.getHandshakeCount();
        alreadyProvidedPassword = community.isAlreadyProvidedPassword();
        tileButtons = community.getTileButtons();
    }

    public int getId() {
        return id;
    }

    public void setId(int mCommunityId) {
        this.id = mCommunityId;
    }

    public String getName() {
        return name;
    }

    public String getOneLiner() {
        return oneLiner;
    }

    public boolean isHasJoined() {
        return hasJoined;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public int getUserCountToUnlock() {
        return userCountToUnlock;
    }

    public void setHasJoined(boolean hasJoined) {
        this.hasJoined = hasJoined;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public boolean isSwipingEnabled() {
        return swipingEnabled;
    }

    public void setSwipingEnabled(boolean swipingEnabled) {
        this.swipingEnabled = swipingEnabled;
    }

    public boolean isAlreadyProvidedPassword() {
        return alreadyProvidedPassword;
    }

    @Override
    public int compareTo(Community c) {
        // Descending order by unswiped count. For example, this has 3 and c has 7, so the result
        // is 7 - 3 = 4; a positive result places this after c, and communities with more unswiped
        // users sort first.
        return c.getUnswipedUserCount() - this.getUnswipedUserCount();

    }

    public int getUnswipedUserCount() {
        return unswipedUserCount;
    }

    public void setUnswipedUserCount(int unswipedUserCount) {
        this.unswipedUserCount = unswipedUserCount;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public int getHandshakeCount() {
        return handshakeCount;
    }

    public void setHandshakeCount(int handshakeCount) {
        this.handshakeCount = handshakeCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getChatMessageCount() {
        return chatMessageCount;
    }

    public void setChatMessageCount(int chatMessageCount) {
        this.chatMessageCount = chatMessageCount;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public void setEntranceCode(String code) {
        this.ref_code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String mType) {
        this.type = mType;
    }

    /**
     * CommunityTagHolder
     *
     * created for the tag holding
     * for community rows opening
     */
    public static class CommunityTagHolder {

        // The universal ID for the community
        public int id = -1;

        // listType (state in which community tab user is)
        // Default: MY_COMMUNITIES
        public CommunitiesExpandableListAdapter.ListType listType =
                CommunitiesExpandableListAdapter.ListType.MY_COMMUNITIES;
    }


    /**
     * parse community from JSONObject
     *
     * @throws JSONException
     */
    public static Community parseFrom(JSONObject communityJSONObject) throws JSONException {

        // Parse Standard values
        int id = communityJSONObject.getInt("id");
        // id, name and thumbnail_image_url use getInt/getString, which throw JSONException when
        // the key is missing, so such a community is not parsed at all. The other keys fall back
        // to defaults.
        String name = communityJSONObject.getString("name");
        // Passing null as the fallback leaves oneLiner null rather than an empty string when the
        // key is absent.
        String oneLiner = communityJSONObject.optString("one_liner", null);
        boolean hasJoined = communityJSONObject.optBoolean("has_joined", false);
        boolean unlocked = communityJSONObject.optBoolean("unlocked", true);
        boolean alreadyProvidedPassword = communityJSONObject.optBoolean("user_pass_through", false);
        int userCountToUnlock = communityJSONObject.optInt("user_count_to_unlock", 10);
        String thumbnailImageUrl = communityJSONObject.getString("thumbnail_image_url");
        String bigImageUrl = communityJSONObject.optString("big_image_url", "http://");
        // An empty string here, unlike the null that the constructor path leaves.
        String ref_code = communityJSONObject.optString("ref_code", "");

        // Parse EXTENSIONS (tile buttons)
        ArrayList<TileButton> tilebuttons = new ArrayList<>();

        // Parse extensions from JSON
        JSONArray extensions = communityJSONObject.optJSONArray("extensions");
        // With no extensions array the list stays empty rather than null, so getTileButtons is
        // non-null for every parsed community.
        if (extensions != null) {
            for (int i = 0; i < extensions.length(); i++) {
                // getJSONObject throws when an element is not an object, which aborts the whole
                // community parse.
                JSONObject extension = extensions.getJSONObject(i);

                String icon = extension.optString("icon");
                String extensionName = extension.optString("name");
                String url = extension.optString("url");
                String typeName = extension.optString("type");
                String layout = extension.optString("layout");
                // A missing sort_order becomes 0 and missing strings become "". Buttons are stored
                // in array order and are not sorted here.
                int sortOrder = extension.optInt("sort_order");

                tilebuttons.add(new TileButton(icon, extensionName, url, typeName, layout, sortOrder));
            }
        }


        // Create new community from respective values
        Community community =
                new Community(id,
                        name,
                        oneLiner,
                        hasJoined,
                        unlocked,
                        alreadyProvidedPassword,
                        userCountToUnlock,
                        thumbnailImageUrl,
                        bigImageUrl);
        community.setEntranceCode(ref_code);

        community.setTileButtons(tilebuttons);

        // Parse non standard values
        community.setUnswipedUserCount(communityJSONObject.optInt("unswipped_user_count"));
        // These keys are optional. Missing strings become "" and missing counts become 0, never
        // null.
        community.setDescription(communityJSONObject.optString("description"));
        community.setWebsiteUrl(communityJSONObject.optString("website_url"));
        community.setCity(communityJSONObject.optString("city"));
        community.setCountry(communityJSONObject.optString("country"));
        community.setUserCount(communityJSONObject.optInt("user_count"));
        community.setHandshakeCount(communityJSONObject.optInt("handshake_count"));
        community.setChatMessageCount(communityJSONObject.optInt("chat_message_count"));
        // Stores the raw type, "" if absent. The isPrivate flag below is derived from the same key
        // separately.
        community.setType(communityJSONObject.optString("type"));
        // parse community owner
        try {
            // Any failure, whether a missing owner key or an error thrown inside User.parseFrom,
            // is caught and ignored, leaving owner null.
            JSONObject ownerJSONObject = communityJSONObject.getJSONObject("owner");
            community.setOwner(User.parseFrom(ownerJSONObject));
        } catch (Exception e) {
        }

        // True only when type equals "private" ignoring case, so "Private" gives true. A missing
        // key falls back to "public", which gives false.
        community.setPrivate("private".equalsIgnoreCase(communityJSONObject.optString("type", "public")));

        // return parsed result
        return community;
    }
}
