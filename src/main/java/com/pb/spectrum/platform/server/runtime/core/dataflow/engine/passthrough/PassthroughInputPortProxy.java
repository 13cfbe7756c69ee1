/*
 * Reads of a passthrough stage go through the shared PassthroughState, which first flushes the
 * writes made for the previous record and then remembers the new one as the base of later writes.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.passthrough;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortProxySupport;

public class PassthroughInputPortProxy extends InputPortProxySupport
{
    private final PassthroughState state;

    public PassthroughInputPortProxy(PassthroughState state)
    {
        this.state = state;
    }

    @Override
    public DataMap read()
    {
        return state.read((InputPort) getProxiedPort());
    }
}
