/*
 * Writes of a passthrough stage are held in the shared PassthroughState and sent on merged onto
 * the last record read. Closing the port first sends what is still held.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.passthrough;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

public class PassthroughOutputPortProxy extends OutputPortProxySupport
{
    private final PassthroughState state;

    public PassthroughOutputPortProxy(PassthroughState state)
    {
        this.state = state;
    }

    @Override
    public void write(DataMap data)
    {
        state.write((OutputPort) getProxiedPort(), data);
    }

    @Override
    public void close()
    {
        state.release();
        super.close();
    }
}
