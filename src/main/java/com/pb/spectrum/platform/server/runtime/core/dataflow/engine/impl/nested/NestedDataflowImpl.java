/*
 * A built nested dataflow together with the ports it is wired to; the enclosing stage reaches the
 * iterated port through it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.platform.nested.NestedDataflow;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

public class NestedDataflowImpl implements NestedDataflow {

    private final DataflowProcess dataflowProcess;
    private final NestedDataflowPorts ports;

    public NestedDataflowImpl(DataflowProcess dataflowProcess, NestedDataflowPorts ports) {
        this.dataflowProcess = dataflowProcess;
        this.ports = ports;
    }

    @Override
    public InputPort getIterationPort() {
        return ports.getIterationPort();
    }

    @Override
    public String toString() {
        return "NestedDataflow[" + dataflowProcess.getDataflowId() + "]";
    }
}
