/*
 * Kinds of data change reported to IDataChangeListener; meetings are the only kind.
 */
package com.zenredor.v2.enums;

public enum DataChange {

    MEETING;
}
