/*
 * Wraps the enclosing stage's ports for a nested dataflow. The first input port is the iterated
 * one: each iteration reads one row from it. The other inputs are handed over as they are. Every
 * output is wrapped so that the nested dataflow closing it at the end of an iteration only closes
 * it after the last iteration.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.nested.NestedDataflowIteratorSettings;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies.IterationInputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies.IterationOutputPortProxy;

import java.util.ArrayList;
import java.util.List;

public class NestedDataflowPortsFactory {

    private final String name;

    public NestedDataflowPortsFactory(String name) {
        this.name = name;
    }

    public NestedDataflowPorts create(List<InputPort> inputPorts, List<OutputPort> outputPorts, NestedDataflowIteratorSettings iteratorSettings) {
        if (inputPorts == null || inputPorts.isEmpty()) {
            throw new IllegalArgumentException("Nested dataflow " + name + " needs an input port to iterate over");
        }
        IterationSync sync = new IterationSync();
        List<InputPort> inputs = new ArrayList<InputPort>();
        IterationInputPortProxy iterationPort = new IterationInputPortProxy((ServerInputPort) inputPorts.get(0), sync);
        inputs.add(iterationPort);
        inputs.addAll(inputPorts.subList(1, inputPorts.size()));

        List<OutputPort> outputs = new ArrayList<OutputPort>();
        if (outputPorts != null) {
            for (OutputPort outputPort : outputPorts) {
                ServerOutputPort port = (ServerOutputPort) outputPort;
                IterationOutputPortProxy proxy = new IterationOutputPortProxy(name + "." + port.getPortId(), port, sync);
                proxy.setPortId(port.getPortId());
                proxy.setStage(port.getStage());
                outputs.add(proxy);
            }
        }
        return new NestedDataflowPorts(inputs, outputs, iterationPort);
    }
}
