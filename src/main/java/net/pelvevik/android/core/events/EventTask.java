/*
 * Pairs a name, a list of event types and an EventFunction handler: isRelevantEvent checks list
 * membership and eventFunction forwards the event to the handler. Also holds a static
 * character-XOR helper used by other classes' toString.
 */
package net.pelvevik.android.core.events;

import java.util.List;

public final class EventTask {
    private final String name;
    private final List<EventType> eventTypes;
    private final EventFunction handler;

    public EventTask(String name, List<EventType> eventTypes, EventFunction handler) {
        this.name = name;
        this.eventTypes = eventTypes;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public boolean isRelevantEvent(EventType eventType) {
        return eventTypes.contains(eventType);
    }

    public void eventFunction(EventType eventType) {
        handler.run(eventType);
    }

    // Decodes an obfuscated string constant
    public static String decode(Object encoded) {
        // Walks from the last character toward the first, two characters per pass; the later one
        // uses the first key and the one before it the second. For length 3, index 2 gets the
        // first key, index 1 the second, and index 0 the first again before next drops below zero
        // and the loop breaks.
        String s = (String) encoded;
        int length = s.length();
        char[] chars = new char[length];
        int i = length - 1;
        while (i >= 0) {
            char c = s.charAt(i);
            int next = i - 1;
            chars[i] = (char) (c ^ 0x4e);
            if (next < 0) {
                break;
            }
            i = next - 1;
            chars[next] = (char) (s.charAt(next) ^ 0x72);
        }
        return new String(chars);
    }
}
