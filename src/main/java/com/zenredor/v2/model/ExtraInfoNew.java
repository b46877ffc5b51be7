/*
 * Holds up to four optional profile links and reports which are present; hasOneAtLeast combines
 * the four has* checks so a caller can hide the whole block when none is set.
 */
package com.zenredor.v2.model;

public class ExtraInfoNew {

    private final String website;
    private final String linkedin;
    private final String twitter;
    private final String facebook;

    public ExtraInfoNew(String website, String linkedin, String twitter, String facebook) {
        this.website = website;
        this.linkedin = linkedin;
        this.twitter = twitter;
        this.facebook = facebook;
    }

    public String getWebsite() {
        return website;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public boolean hasWebsite() {
        return website != null && website.length() != 0;
    }

    public boolean hasLinkedIn() {
        return linkedin != null && linkedin.length() != 0;
    }

    public boolean hasTwitter() {
        return twitter != null && twitter.length() != 0;
    }

    public boolean hasFacebook() {
        return facebook != null && facebook.length() != 0;
    }

    /**
     * Stops at the first present link; a link is present when non-null and non-empty, so " "
     * counts while null and "" do not.
     */
    public boolean hasOneAtLeast() {
        return hasWebsite() || hasLinkedIn() || hasTwitter() || hasFacebook();
    }
}
