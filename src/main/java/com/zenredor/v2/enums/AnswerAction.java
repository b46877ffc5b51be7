/*
 * Answer choices, each exposing its lowercase string form through getValue.
 */
package com.zenredor.v2.enums;

public enum AnswerAction {

    //yes
    INTERESTED("yes"),
    //no
    SKIP("no");

    private final String value;

    AnswerAction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
