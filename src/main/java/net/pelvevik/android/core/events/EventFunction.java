package net.pelvevik.android.core.events;

/**
 * The work an EventTask does when one of its events is triggered.
 */
public interface EventFunction {
    /**
     * eventType is the event that triggered this run.
     */
    void run(EventType eventType);
}
