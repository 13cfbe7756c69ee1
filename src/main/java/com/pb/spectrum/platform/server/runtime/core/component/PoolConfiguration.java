package com.pb.spectrum.platform.server.runtime.core.component;

/**
 * Size of the invoker pool of one remote component instance.
 */
public class PoolConfiguration {

    private final PoolConfigurationIdentifier id;
    private final int maxActive;

    public PoolConfiguration(PoolConfigurationIdentifier id, int maxActive) {
        this.id = id;
        this.maxActive = maxActive;
    }

    /** The pool name: product.module.instanceId. */
    public String getName() {
        return id.toString();
    }

    public int getMaxActive() {
        return maxActive;
    }
}
