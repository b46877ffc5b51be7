package net.pelvevik.android.core.events;

import java.util.Arrays;
import java.util.List;

/**
 * The events the SDK raises while it runs; an EventTask names the ones it is run for.
 */
public enum EventType {
    ROTATION_VECTOR,
    ACCELEROMETER,
    STEP,
    BLUETOOTH,
    POLL;

    /**
     * @return Every event type
     */
    public static List<EventType> all() {
        // Fixed-size list over a fresh array from values(). add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(values());
    }
}
