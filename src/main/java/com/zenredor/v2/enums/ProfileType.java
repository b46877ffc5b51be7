package com.zenredor.v2.enums;

/**
 * defines the profile, either of a visitor or an exhibitor
 */
public enum ProfileType {
    VISITOR,
    EXHIBITOR;
}
