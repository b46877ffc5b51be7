/*
 * Wraps a single connection Status; the enum pairs each state with a string code held in
 * stringStatus.
 */
package com.zenredor.v2.model;

public class ConnectionNew {

    private final Status status;

    public ConnectionNew(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {

        NONE("has_match_none"),
        SKIPPED("has_match_no"),
        INTERESTED("has_match_yes"),
        MUST_MEET("has_match_superyes"),
        CONNECTED("has_connection");

        private final String stringStatus;

        Status(String status) {
            this.stringStatus = status;
        }

        /**
         * Matches by constant name ignoring case, not by the wrapped string: "interested" gives
         * INTERESTED, while "has_match_yes", null or any unknown text fall back to NONE.
         */
        public static Status getStatus(String status) {
            Status finalStatus = NONE;
            Status[] statuses = values();
            for (Status statusItem : statuses) {
                if(statusItem.name().equalsIgnoreCase(status)) {
                    finalStatus = statusItem;
                    break;
                }
            }

            return finalStatus;
        }
    }
}
