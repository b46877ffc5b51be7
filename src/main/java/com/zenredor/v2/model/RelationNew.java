/*
 * Describes one related profile, addressed by toThingId, with display fields and a relation label;
 * getFormattedHeadline shortens long headlines for display.
 */
package com.zenredor.v2.model;

public class RelationNew {

    private final int toThingId;
    private final String name;
    private final String headline;
    private final String jobTitle;
    private final String companyName;
    private final String pictureUrl;
    private final String relation;

    public RelationNew(int toThingId, String name, String headline, String jobTitle, String companyName, String pictureUrl, String relation) {
        this.toThingId = toThingId;
        this.name = name;
        this.headline = headline;
        this.jobTitle = jobTitle;
        this.companyName = companyName;
        this.pictureUrl = pictureUrl;
        this.relation = relation;
    }


    public int getToThingId() {
        return toThingId;
    }

    public String getName() {
        return name;
    }

    public String getHeadline() {
        return headline;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getRelation() {
        return relation;
    }

    /**
     * Headlines longer than 60 characters keep their first 60 and gain a ".." suffix, so a
     * 75-character headline becomes 62 characters; null, empty and headlines of up to 60
     * characters are returned as they are. The null check must come first so length() is never
     * called on null.
     */
    public String getFormattedHeadline() {
        String formattedHeadline = headline;
        if(headline != null && headline.length() != 0 && headline.length() > 60) {
            formattedHeadline = String.format("%s..", headline.substring(0 ,60));
        }

        return formattedHeadline;
    }

}
