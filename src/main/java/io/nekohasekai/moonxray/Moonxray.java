/*
 * Static native calls to start, stop, check or query an engine, each taking its input as a string;
 * loading the class sets up the native side first.
 */
package io.nekohasekai.moonxray;

import go.Seq;

public abstract class Moonxray {
    public static native void check(String str) throws Exception;

    public static native boolean isRunning();

    public static native void start(String str) throws Exception;

    public static native void stop() throws Exception;

    public static native String version();

    // Loads the Go runtime bridge before the native library is initialised.
    static {
        Seq.touch();
        _init();
    }

    private Moonxray() {
    }

    private static native void _init();

    /**
     * Empty on purpose: calling it forces this class to load, which runs the static initialiser.
     */
    public static void touch() {
    }
}
