package net.pelvevik.android.ips;

import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventType;

/**
 * After each poll of the server, sends the module's beacon battery levels and last-seen times,
 * off the caller's thread.
 */
final class DataEventFunction implements EventFunction {

    private final IPSModule module;

    DataEventFunction(IPSModule module) {
        this.module = module;
    }

    @Override
    public void run(EventType eventType) {
        if (eventType == EventType.POLL) {
            // Every other event type is ignored. The flush is handed to the module's executor
            // instead of being run in this call.
            module.executor.execute(module::flushData);
        }
    }
}
