/*
 * An input port that wraps another one; proxies form a chain ending at the channel's port.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface InputPortProxy extends ServerInputPort {

    /**
     * Links the given port below the last proxy of this chain.
     */
    void setInputPort(ServerInputPort inputPort);

    /**
     * Unlinks the first proxy of the given class found below this one.
     */
    void removePortProxy(Class<? extends InputPortProxy> portProxyClass);

    ServerPort getProxiedPort();
}
