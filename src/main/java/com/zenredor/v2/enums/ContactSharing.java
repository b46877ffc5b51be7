package com.zenredor.v2.enums;

import javax.annotation.Nullable;

public enum ContactSharing {
    PRIVATE("private"),
    CONNECTIONS_ONLY("connection"),
    PUBLIC("public"),
    DISABLED("disabled");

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
    public static ContactSharing getContactSharing(@Nullable at.intros.api.models.ContactSharing contactSharing) {
        ContactSharing result = PRIVATE;

        if (contactSharing != null) {

            // Converts the API model enum into this app enum case by case.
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
                default:
                    break;
            }
        }
        return result;
    }
}
