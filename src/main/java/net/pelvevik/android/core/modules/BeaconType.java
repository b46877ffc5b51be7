package net.pelvevik.android.core.modules;

/**
 * The advertising format of a beacon, as the server names it.
 */
public enum BeaconType {
    /**
     * The constant name is the server's name for the format.
     */
    IBEACON
}
