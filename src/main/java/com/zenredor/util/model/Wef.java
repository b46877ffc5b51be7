/*
 * Holds three text attributes read from JSON; a User with this set counts as GRIPCODE.
 */
package com.zenredor.util.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Wef implements Serializable {

    public String gacCouncils;

    public String mainSector;

    public String nationality;

    public Wef(String mainSector, String gacCouncils, String nationality) {
        this.gacCouncils = gacCouncils;
        this.mainSector = mainSector;
        this.nationality = nationality;
    }


    public static Wef parseFrom(JSONObject json) {
        // Arguments follow the constructor's order, sector before councils, and optString keeps
        // absent keys from throwing.
        return new Wef(json.optString("main_industry_sector"), json.optString("gac_councils"), json.optString("nationality"));
    }
}
