package net.pelvevik.android.ips;

import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventType;

/**
 * After each poll of the server, registers the step sensors again if no step came for a while.
 */
final class ConfigEventFunction implements EventFunction {

    private final IPSModule module;

    ConfigEventFunction(IPSModule module) {
        this.module = module;
    }

    @Override
    public void run(EventType eventType) {
        // Read once into a local, so the null check and the call are made on the same tracker even
        // if the field is changed meanwhile.
        StepTracker stepTracker = module.stepTracker;
        if (eventType == EventType.POLL && stepTracker != null) {
            stepTracker.restartIfStale();
        }
    }
}
