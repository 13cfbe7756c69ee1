package com.g1.dcg.server.perfmon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts monitors and keeps, per monitor name, the number of hits and the total, minimum and
 * maximum time. Nothing is recorded while monitoring is disabled (the default).
 */
public final class MonitorFactory {

    private static volatile boolean enabled;

    private static final Map<String, long[]> metrics = new TreeMap<String, long[]>();

    private MonitorFactory() {
    }

    public static Monitor start(String name) {
        Monitor monitor = new Monitor(name);
        monitor.start();
        return monitor;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static void reset() {
        synchronized (metrics) {
            metrics.clear();
        }
    }

    /** One line per monitor name: hits, total, average, minimum and maximum in milliseconds. */
    public static List<String> getMonitorMetrics() {
        List<String> lines = new ArrayList<String>();
        synchronized (metrics) {
            for (Map.Entry<String, long[]> entry : metrics.entrySet()) {
                long[] m = entry.getValue();
                lines.add(String.format("%s: hits=%d total=%.3fms avg=%.3fms min=%.3fms max=%.3fms",
                        entry.getKey(), m[0], m[1] / 1e6, m[1] / 1e6 / m[0], m[2] / 1e6, m[3] / 1e6));
            }
        }
        return lines;
    }

    static void record(String name, long nanos) {
        if (!enabled) {
            return;
        }
        synchronized (metrics) {
            long[] m = metrics.get(name);
            if (m == null) {
                metrics.put(name, new long[] {1, nanos, nanos, nanos});
            } else {
                m[0]++;
                m[1] += nanos;
                m[2] = Math.min(m[2], nanos);
                m[3] = Math.max(m[3], nanos);
            }
        }
    }
}
