/*
 * Ends a nested dataflow's output channel in a port of the enclosing stage: rows written by the
 * nested stages go, after the channel's field transformers, straight to that port, and once every
 * writer has closed, the port is closed as well (an iterating port decides itself whether that
 * really ends it).
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutputPortChannelAdapter extends ChannelSupport {

    private final OutputPort outputPort;
    private final List<ServerOutputPort> outputPorts = new ArrayList<ServerOutputPort>();
    private int closures;

    public OutputPortChannelAdapter(String id, OutputPort outputPort) {
        super(id);
        this.outputPort = outputPort;
    }

    @Override
    public ServerOutputPort newOutputPort() {
        ServerOutputPort port = new ServerOutputPortImpl(this);
        outputPorts.add(port);
        return port;
    }

    @Override
    public List<ServerOutputPort> getOutputPorts() {
        return Collections.unmodifiableList(outputPorts);
    }

    @Override
    public List<ServerInputPort> getInputPorts() {
        return Collections.emptyList();
    }

    @Override
    public DataMap get() {
        throw new UnsupportedOperationException("Channel " + getId() + " cannot be read");
    }

    @Override
    public boolean put(DataMap dataMap) {
        if (dataMap == null || dataMap == ServerPort.END_ROW) {
            return false;
        }
        transformFields(dataMap);
        outputPort.write(dataMap);
        return true;
    }

    @Override
    public synchronized void initialize() {
        closures = 0;
    }

    @Override
    public synchronized void close() {
        if (++closures == outputPorts.size() && outputPort instanceof ServerOutputPort) {
            ((ServerOutputPort) outputPort).close();
        }
    }
}
