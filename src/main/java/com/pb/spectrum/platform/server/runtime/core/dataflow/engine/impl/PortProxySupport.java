/*
 * Base of the port proxies: holds the next port of the chain and forwards the port id and the
 * owning stage to it, so a proxy reports the same identity as the port it wraps.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

public abstract class PortProxySupport
{
    private volatile ServerPort proxiedPort;

    public ServerPort getProxiedPort()
    {
        return proxiedPort;
    }

    public void setProxiedPort(ServerPort proxiedPort)
    {
        this.proxiedPort = proxiedPort;
    }

    public String getPortId()
    {
        return proxiedPort.getPortId();
    }

    public void setPortId(String id)
    {
        proxiedPort.setPortId(id);
    }

    public StageLifecycle getStage()
    {
        return proxiedPort.getStage();
    }

    public void setStage(StageLifecycle stage)
    {
        proxiedPort.setStage(stage);
    }
}
