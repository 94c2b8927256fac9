/*
 * Stand-in for MyTracker, the ad-attribution tracker, which is not served here: flush() would send
 * the tracker's queued events to its server; this stand-in queues and sends nothing.
 */
package com.my.tracker;

public final class MyTracker {

    public static void flush() {
    }

    private MyTracker() {
    }
}
