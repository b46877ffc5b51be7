/*
 * Holds one attendee's profile as read-only fields and derives display decisions from them. The
 * string has* checks treat null, empty, a single space or a single non-breaking space as absent,
 * and hasExtraInfo delegates to ExtraInfoNew.hasOneAtLeast. The only mutable state is two bitmap
 * caches: getProfileImage and getFullScreenProfileImage each build an initials placeholder on
 * first call through getInitials, Properties and BitmapController, then return that same object.
 */
package com.zenredor.v2.model;

import android.graphics.Bitmap;

import at.intros.api.models.SpeakerSessions;

import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.BitmapController;
import com.zenredor.util.Properties;
import com.zenredor.v2.uicomponents.UiUtils;

import java.io.Serializable;
import java.util.List;

public class UserNew implements Serializable {

    /**
     * Lazily built placeholder caches; null until the matching getter first runs and never reset
     * afterwards, so a later change to the global colour does not redraw them.
     */
    private Bitmap profileImage = null;
    private Bitmap fullScreenProfileImage = null;

    private final long userId;
    private final String name;
    private final String firstName;
    private final String lastName;
    private final String headline;
    private final String summary;
    private final String jobTitle;
    private final String companyName;
    private final String jobIndustry;
    private final String location;
    private final String pictureUrl;
    private final boolean canMeet;
    private final boolean didAnswerYes;
    /**
     * Boxed, so it can be null; callers that unbox it need a null check first.
     */
    private final Double rtmScore;
    private final String typeKeyTranslation;
    private final String defaultMeetingLocation;
    private final String defaultMeetingLocationExternalId;
    private final ExtraInfoNew extraInfo;
    private final List<RelationshipNew> relationships;
    private final boolean isPromoted;
    private final SpeakerSessions sessions;
    private final List<ThingGroupNew> groups;
    private final String typeCategory;
    private final List<RtmNew> rtmList;

    /**
     * Stores every argument as given; lists and nested objects are kept by reference, and none is
     * checked for null.
     */
    public UserNew(long userId, String name, String firstName, String lastName, String headline, String summary,
                   String jobTitle, String companyName, String jobIndustry, String location, String pictureUrl,
                   boolean canMeet, boolean didAnswerYes, Double rtmScore, String typeKeyTranslation,
                   String defaultMeetingLocation, String defaultMeetingLocationExternalId, ExtraInfoNew extraInfo,
                   List<RelationshipNew> relationships, boolean isPromoted, SpeakerSessions sessions,
                   List<ThingGroupNew> groups, String typeCategory, List<RtmNew> rtmList) {
        this.userId = userId;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.headline = headline;
        this.summary = summary;
        this.jobTitle = jobTitle;
        this.companyName = companyName;
        this.jobIndustry = jobIndustry;
        this.location = location;
        this.pictureUrl = pictureUrl;
        this.canMeet = canMeet;
        this.didAnswerYes = didAnswerYes;
        this.rtmScore = rtmScore;
        this.typeKeyTranslation = typeKeyTranslation;
        this.defaultMeetingLocation = defaultMeetingLocation;
        this.defaultMeetingLocationExternalId = defaultMeetingLocationExternalId;
        this.extraInfo = extraInfo;
        this.relationships = relationships;
        this.isPromoted = isPromoted;
        this.sessions = sessions;
        this.groups = groups;
        this.typeCategory = typeCategory;
        this.rtmList = rtmList;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSummary() {
        return summary;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getJobIndustry() {
        return jobIndustry;
    }

    public String getLocation() {
        return location;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public boolean isCanMeet() {
        return canMeet;
    }

    public boolean isDidAnswerYes() {
        return didAnswerYes;
    }

    public Double getRtmScore() {
        return rtmScore;
    }

    public String getTypeKeyTranslation() {
        return typeKeyTranslation;
    }

    public String getDefaultMeetingLocation() {
        return defaultMeetingLocation;
    }

    public String getDefaultMeetingLocationExternalId() {
        return defaultMeetingLocationExternalId;
    }

    public ExtraInfoNew getExtraInfo() {
        return extraInfo;
    }

    public List<RelationshipNew> getRelationships() {
        return relationships;
    }

    public boolean isPromoted() {
        return isPromoted;
    }

    public SpeakerSessions getSessions() {
        return sessions;
    }

    public List<ThingGroupNew> getGroups() {
        return groups;
    }

    public String getTypeCategory() {
        return typeCategory;
    }

    public List<RtmNew> getRtmList() {
        return rtmList;
    }

    /**
     * Compares typeCategory to "user" ignoring case, so "USER" also matches; typeCategory must be
     * non-null here, since calling equalsIgnoreCase on null throws NullPointerException.
     */
    public boolean isUser() {
        boolean isUser = false;
        if(typeCategory.equalsIgnoreCase("user")) {
            isUser = true;
        }

        return isUser;
    }

    /**
     * Only tests that a URL string is present; the Bitmap getters below do not consult it and
     * always draw initials.
     */
    public boolean hasProfileImage() {
        return pictureUrl != null && pictureUrl.length() != 0;
    }

    public Bitmap getProfileImage() {
        // Built once per instance: the initials drawn on the global colour at 0.5 alpha, in a
        // square 89 dp wide converted to pixels, with width and height both passed as size.
        if (profileImage == null) {
            String initials = getInitials();
            int color = Utils.getColorWithAlpha(Properties.getInstance().getGlobalColor(), 0.5f);
            int size = UiUtils.convertDpToPx(89);
            profileImage = BitmapController.createBitmapWithText(initials, color, size, size, true);
        }

        return profileImage;
    }

    public Bitmap getFullScreenProfileImage() {
        // Same construction as getProfileImage but at 258 dp, cached in its own field so both
        // sizes can coexist.
        if (fullScreenProfileImage == null) {
            String initials = getInitials();
            int color = Utils.getColorWithAlpha(Properties.getInstance().getGlobalColor(), 0.5f);
            int size = UiUtils.convertDpToPx(258);
            fullScreenProfileImage = BitmapController.createBitmapWithText(initials, color, size, size, true);
        }

        return fullScreenProfileImage;
    }

    public String getInitials() {
        // Takes the first character of each name, or nothing when that name is null or empty.
        String firstInitial = firstName != null && !firstName.isEmpty() ? firstName.substring(0, 1) : "";
        String lastInitial = lastName != null && !lastName.isEmpty() ? lastName.substring(0, 1) : "";

        // Whitespace is removed after upper-casing, so firstName " Ann" with lastName "lee" gives
        // "L", "ann" with "lee" gives "AL", and both names missing give an empty string.
        String initials = String.format("%s%s", firstInitial.toUpperCase(), lastInitial.toUpperCase());
        initials = initials.replaceAll("\\s+","");

        return initials;
    }

    public boolean hasName() {
        return name != null && !name.isEmpty() && !hasOnlyOneEmptySpace(name);
    }

    public boolean hasHeadline() {
        return headline != null && !headline.isEmpty() && !hasOnlyOneEmptySpace(headline);
    }

    public boolean hasLocation() {
        return location != null && !location.isEmpty() && !hasOnlyOneEmptySpace(location);
    }

    public boolean hasDefaultMeetingLocation() {
        return defaultMeetingLocation != null && !defaultMeetingLocation.isEmpty()
                && !hasOnlyOneEmptySpace(defaultMeetingLocation);
    }

    public boolean hasTypeKeyTranslation() {
        return typeKeyTranslation != null && !typeKeyTranslation.isEmpty()
                && !hasOnlyOneEmptySpace(typeKeyTranslation);
    }

    /**
     * Unlike the string checks, this only needs a non-empty list; entries whose own relations are
     * empty still count.
     */
    public boolean hasRelationships() {
        return relationships != null && !relationships.isEmpty();
    }

    public boolean hasRtm() {
        return rtmList != null && !rtmList.isEmpty();
    }

    public boolean hasSummary() {
        return summary != null && !summary.isEmpty() && !hasOnlyOneEmptySpace(summary);
    }

    /**
     * A null extraInfo counts as none; otherwise true when any of its four links is non-empty.
     */
    public boolean hasExtraInfo() {
        return extraInfo != null && extraInfo.hasOneAtLeast();
    }

    /**
     * True only for exactly one ordinary space or exactly one non-breaking space (U+00A0); two
     * spaces or a tab still count as content for the has* checks.
     */
    private boolean hasOnlyOneEmptySpace(String value) {
        return value != null && (value.equalsIgnoreCase(" ") || value.equals("\u00A0"));
    }
}
