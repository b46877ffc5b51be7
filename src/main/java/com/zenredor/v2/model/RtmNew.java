/*
 * Holds one label and value pair with an isWebsite flag chosen by the caller; the fields are set
 * only in the constructor, since the class has no setters.
 */
package com.zenredor.v2.model;

public class RtmNew {

    private String label;
    private String value;
    private boolean isWebsite;

    public RtmNew(String label, String value, boolean isWebsite) {
        this.label = label;
        this.value = value;
        this.isWebsite = isWebsite;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isWebsite() {
        return isWebsite;
    }
}
