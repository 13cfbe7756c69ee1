package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

/** Makes the factory that creates the pooled dataflow processes of one service pool. */
public interface PooledDataflowFactoryFactory {
    PooledDataflowProcessFactory createFactory();
}
