/*
 * Registers two tasks with disjoint event types and triggers STEP. Only the task listing STEP
 * runs, exactly once, and it receives the triggered type, giving the single entry sensors STEP;
 * the poll task never runs.
 */
package net.pelvevik.android.core.events;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EventManagerTest {

    @Test
    public void triggerRunsOnlyTheTasksRegisteredForTheEventType() {
        EventManager eventManager = new EventManager();
        List<String> ran = new ArrayList<>();
        eventManager.addTask(new EventTask("sensors",
                Arrays.asList(EventType.ACCELEROMETER, EventType.STEP), type -> ran.add("sensors " + type)));
        eventManager.addTask(new EventTask("poll",
                Collections.singletonList(EventType.POLL), type -> ran.add("poll " + type)));

        eventManager.eventTrigger(EventType.STEP);

        assertEquals(Collections.singletonList("sensors STEP"), ran);
    }
}
