/*
 * Shared state of the channel-backed ports: the channel, the port id and the owning stage.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

/**
 * Base for ports bound to one channel for their whole life; subclasses add the reading or writing
 * over that channel.
 */
public abstract class ServerPortImpl implements ServerPort
{
    private final Channel channel;
    private String portId;
    /**
     * Volatile, so a stage set on one thread is seen by another thread that later asks the port
     * for its stage.
     */
    private volatile StageLifecycle stage;

    protected ServerPortImpl(Channel channel)
    {
        this.channel = channel;
    }

    public Channel getChannel()
    {
        return channel;
    }

    public String getPortId()
    {
        return portId;
    }

    public void setPortId(String portId)
    {
        this.portId = portId;
    }

    public StageLifecycle getStage()
    {
        return stage;
    }

    public void setStage(StageLifecycle stage)
    {
        this.stage = stage;
    }

    @Override
    public String toString()
    {
        // Prints null for a missing channel or a port id not yet set.
        return getClass().getSimpleName() + "[" + portId + " on " + (channel != null ? channel.getId() : null) + "]";
    }
}
