/*
 * Every method has an empty body, so calls to start, stop and Event.record do nothing; an Event
 * can be obtained only through newEvent.
 */
package com.alrivel.doweing.util;

@SuppressWarnings("unused")
public class Tracker {
    public static void start() {}

    public static void stop() {}

    public static Event newEvent() {
        return new Event();
    }

    public static class Event {
        private Event() {}

        public void record(String key, String msg) {}
    }
}
