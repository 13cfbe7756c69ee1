package com.pb.spectrum.platform.server.common.manager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.SmartLifecycle;

/**
 * A manager Spring starts when the context is refreshed (last phase) and stops when the context
 * is closed. Subclasses implement start() and stop().
 */
public abstract class AbstractSmartLifecycleManager implements SmartLifecycle, DisposableBean {
    private volatile boolean stopped;

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public int getPhase() {
        return Integer.MAX_VALUE;
    }

    /** Subclasses do not report their state, so Spring's start runs once and stopping is done on destroy. */
    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void stop(Runnable callback) {
        try {
            stopOnce();
        } finally {
            callback.run();
        }
    }

    @Override
    public void destroy() {
        stopOnce();
    }

    private synchronized void stopOnce() {
        if (!stopped) {
            stopped = true;
            stop();
        }
    }
}
