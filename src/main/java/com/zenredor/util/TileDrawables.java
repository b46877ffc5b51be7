package com.zenredor.util;

import com.zenredor.R;

/**
 * class to display predefined icon from certain resource names.
 * Naming is taken from homescreen tile icon namings.
 * Singletone only has one methode that is used to return the image resource when given
 * a resource name
 */
public class TileDrawables {
    /**
     * Lazily created without synchronization; the class holds no state.
     */
    private static TileDrawables mInstance = null;

    private TileDrawables() {
    }


    public static TileDrawables getInstance() {

        if (mInstance == null) {
            mInstance = new TileDrawables();
        }

        return mInstance;
    }

    /**
     * Maps a tile icon name to its drawable. Null and unknown names fall back to the placeholder,
     * so the result is always a valid resource id.
     */
    public int getDrawableWithName(String name) {

        if (name == null) return R.drawable.extension_placeholder;

        switch (name) {
            case "extension_ask":
                return R.drawable.extension_ask;
            case "extension_attendee_list":
                return R.drawable.extension_attendee_list;
            case "extension_booth":
                return R.drawable.extension_booth;
            case "extension_floor_plan":
                return R.drawable.extension_floor_plan;
            case "extension_location":
                return R.drawable.extension_location;
            case "extension_partner":
                return R.drawable.extension_partner;
            case "extension_schedule":
                return R.drawable.extension_schedule;
            case "extension_speakers":
                return R.drawable.extension_speakers;
            case "extension_star":
                return R.drawable.extension_star;
            case "extension_website":
                return R.drawable.extension_website;
            default:
                return R.drawable.extension_placeholder;
        }
    }
}
