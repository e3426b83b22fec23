// Stand-in for the engine: life cycle events go to the engine's profiler, which is not here.
// An event only measures its start time.
package com.lanbeto.platform;

public final class NativeRuntime {
    private NativeRuntime() {
    }

    /**
     * @return the start time of the event
     */
    public static long addLifeCycleBeginEvent(int eventType, String name) {
        return System.nanoTime();
    }

    public static void addLifeCycleEndEvent(int eventType, String name, long startTime) {
    }
}
