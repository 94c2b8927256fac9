/*
 * Holds a mutable, process-wide debug switch that the start harness sets and the tests reset.
 */
package config;

/**
 * DEBUG is false in the release build. A debug run sets it before MainActivity starts: it picks
 * the debug layout with its drawer and turns on web contents debugging.
 */
public final class BuildFlags {
    public static boolean DEBUG = false;

    private BuildFlags() {
    }
}
