package com.g1.dcg.server.perfmon;

/**
 * Times one piece of work under a name. Between start and stop, adjust takes out time that was
 * spent outside the work itself (for example waiting on a downstream write). On stop the time
 * is added to the name's totals in MonitorFactory, when monitoring is enabled.
 */
public class Monitor {

    private final String name;
    private long startTime;
    private long adjustment;
    private boolean running;

    public Monitor(String name) {
        this.name = name;
    }

    public synchronized void start() {
        startTime = System.nanoTime();
        adjustment = 0;
        running = true;
    }

    public synchronized void adjust(long nanos) {
        adjustment += nanos;
    }

    /** Stops the monitor and returns the time it measured, in nanoseconds. */
    public synchronized long stop() {
        if (!running) {
            return 0;
        }
        running = false;
        long elapsed = Math.max(0, System.nanoTime() - startTime - adjustment);
        MonitorFactory.record(name, elapsed);
        return elapsed;
    }
}
