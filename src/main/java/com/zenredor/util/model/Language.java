/*
 * Holds a language id and name. Each instance also carries a small map from two-letter country
 * codes to country names.
 */
package com.zenredor.util.model;

import java.io.Serializable;
import java.util.HashMap;

public class Language implements Serializable {

    HashMap<String, String> countries = new HashMap<String, String>();

    {
        // Instance initializer: it runs for every instance before the constructor body, so the map
        // is filled even though the constructor never touches it.
        countries.put("DK", "Denmark");
        countries.put("SE", "Sweden");
    }

    int id;

    String language;

    public Language(int id, String language) {
        this.id = id;
        this.language = language;
    }

    public int getId() {

        return id;
    }

    public String getLanguage() {

        return language;
    }
}
