/*
 * Lists the contact-sharing settings, each bound by Gson to a lowercase JSON string. The same
 * string is kept for callers through getSharingInfo, and getContactSharing turns a nullable
 * setting into a non-null one.
 */
package at.intros.api.models;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

public enum ContactSharing {
    /**
     * The SerializedName value and the constructor argument match for each constant, so Gson
     * output equals getSharingInfo.
     */
    @SerializedName("private") PRIVATE("private"),
    @SerializedName("connection") CONNECTIONS_ONLY("connection"),
    @SerializedName("public") PUBLIC("public"),
    @SerializedName("disabled") DISABLED("disabled");

    private final String sharingInfo;

    ContactSharing(String param) {
        this.sharingInfo = param;
    }

    public String getSharingInfo() {
        return sharingInfo;
    }

    /**
     * A null or private server value maps to PRIVATE, so callers always get a non-null setting.
     */
    public static ContactSharing getContactSharing(@Nullable ContactSharing contactSharing) {
        // Defaults to PRIVATE so that null input, which skips the switch, returns PRIVATE.
        ContactSharing result = PRIVATE;

        if (contactSharing != null) {

            // Keeps every non-private value as it is.
            switch (contactSharing) {
                case CONNECTIONS_ONLY:
                    result = CONNECTIONS_ONLY;
                    break;
                case PUBLIC:
                    result = PUBLIC;
                    break;
                case DISABLED:
                    result = DISABLED;
                    break;
                // Only PRIVATE reaches here, leaving the default result.
                default:
                    break;
            }
        }
        return result;
    }
}
