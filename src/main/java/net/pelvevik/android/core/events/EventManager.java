/*
 * Runs every registered task whose event-type list contains the triggered type. Tasks sit in a
 * HashMap keyed by name, so they run in no defined order, and adding a task under an existing name
 * replaces the earlier one.
 */
package net.pelvevik.android.core.events;

import java.util.HashMap;
import java.util.Map;

public final class EventManager {

    private final Map<String, EventTask> tasks;

    public EventManager() {
        this.tasks = new HashMap<String, EventTask>();
    }

    public void eventTrigger(EventType eventType) {
        for (EventTask task : tasks.values()) {
            if (task.isRelevantEvent(eventType)) {
                task.eventFunction(eventType);
            }
        }
    }

    public void addTask(EventTask eventTask) {
        tasks.put(eventTask.getName(), eventTask);
    }

    public void removeAllTasks() {
        tasks.clear();
    }

}
