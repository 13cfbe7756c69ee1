/*
 * How a dataflow runs: as a batch job, as a real-time request, or as a designer's inspection.
 * A mode can also be bound to the current thread while a flow is being built, so code that only
 * sees stage definitions can tell which kind of run it serves.
 */
package com.pb.spectrum.platform.server.runtime.core.license;

public enum RunMode {
    BATCH,
    REALTIME,
    INSPECTION;

    private static final ThreadLocal<RunMode> BOUND = new ThreadLocal<RunMode>();

    /**
     * Binds the mode to the current thread until unbind is called.
     */
    public static void bind(RunMode mode) {
        BOUND.set(mode);
    }

    public static void unbind() {
        BOUND.remove();
    }

    /**
     * The mode bound to the current thread, or null when none is.
     */
    public static RunMode getMode() {
        return BOUND.get();
    }
}
