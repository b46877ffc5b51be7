package net.pelvevik.android.core;

/**
 * Receives each position the SDK calculates.
 */
public interface PositionCallback {
    /**
     * The Location gives coordinates in pixels of the surface's map.
     */
    void onPosition(Location location);
}
