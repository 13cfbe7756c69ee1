/*
 * An output port that wraps another one; proxies form a chain ending at the channel's port.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

public interface OutputPortProxy extends ServerOutputPort {

    /**
     * Links the given port below the last proxy of this chain.
     */
    void setOutputPort(ServerOutputPort outputPort);

    /**
     * Unlinks the first proxy of the given class found below this one.
     */
    void removePortProxy(Class<? extends OutputPortProxy> portProxyClass);

    ServerPort getProxiedPort();
}
