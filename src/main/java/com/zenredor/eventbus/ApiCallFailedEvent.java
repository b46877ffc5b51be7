/*
 * Event object holding a tag string, fixed at construction and read through getTag.
 */
package com.zenredor.eventbus;

public class ApiCallFailedEvent {

    private String tag;


    public ApiCallFailedEvent(String tag) {
        this.tag = tag;

    }

    public String getTag() {
        return tag;
    }
}
