/*
 * Builds channel adapters that connect the proxy ports of a nested dataflow to the channels inside
 * the embedded dataflow's definition. For each proxy port its port id is matched against the label
 * of a dataflow input or output definition. The channel id found on that definition's connected
 * port is prefixed with the namespace to name the adapter. Input and output channels are built
 * independently, and each call returns a fresh list in proxy port order.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortChannelAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortChannelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory class for building callback channels that will connect proxy nested dataflow ports to the actual ports of the
 * embedded dataflow
 */
public class NestedDataflowChannelFactory {
    /**
     * All three fields are set once in the constructor and only read afterwards.
     */
    private Namespace namespace;
    private DataflowVersionDefinition dataflowVersionDefinition;
    private NestedDataflowPorts nestedDataflowPorts;

    public NestedDataflowChannelFactory(Namespace namespace, DataflowVersionDefinition dataflowVersionDefinition, NestedDataflowPorts nestedDataflowPorts) {
        this.namespace = namespace;
        this.dataflowVersionDefinition = dataflowVersionDefinition;
        this.nestedDataflowPorts = nestedDataflowPorts;
    }

    public List<Channel> createInputChannels() {
        List<Channel> channels = new ArrayList<>();
        for (InputPort inputPortProxy: nestedDataflowPorts.getInputPorts()) {
            // Find the input channel definition on the dataflow we are nesting
            String portId = ((ServerInputPort) inputPortProxy).getPortId();
            DataflowInputDefinition dataflowInputDefinition = getDataflowInput(portId);
            // A dataflow input feeds the embedded flow through its output port, so the channel is
            // taken from that side; outputs below use the input port side instead.
            DataflowChannelDefinition inputDataflowChannelDefinition = dataflowInputDefinition.getOutputPort().getChannel();
            // Connect the input channel definition to the proxy input port with a channel adapter
            Channel inputChannel = new InputPortChannelAdapter(namespace + inputDataflowChannelDefinition.getChannelId(), inputPortProxy);
            channels.add(inputChannel);
        }
        return channels;
    }

    public List<Channel> createOutputChannels() {
        List<Channel> channels = new ArrayList<>();
        for (OutputPort outputPortProxy: nestedDataflowPorts.getOutputPorts()) {
            // Find the output channel definition on the dataflow we are nesting
            String portId = ((ServerOutputPort) outputPortProxy).getPortId();
            DataflowOutputDefinition dataflowOutputDefinition = getDataflowOutput(portId);
            // A dataflow output receives data through its input port, so the channel comes from
            // that port.
            DataflowChannelDefinition outputDataflowChannelDefinition = dataflowOutputDefinition.getInputPort().getChannel();
            // Connect the output channel definition to the proxy output port with a channel adapter
            Channel outputChannel = new OutputPortChannelAdapter(namespace + outputDataflowChannelDefinition.getChannelId(), outputPortProxy);
            channels.add(outputChannel);
        }
        return channels;
    }

    private DataflowInputDefinition getDataflowInput(String portId) {
        for (DataflowInputDefinition input : dataflowVersionDefinition.getInputs()) {
            // The first definition whose label equals the port id wins; null is returned when no
            // label matches.
            if (input.getLabel().equals(portId)) {
                return input;
            }
        }
        return null;
    }

    private DataflowOutputDefinition getDataflowOutput(String portId) {
        for (DataflowOutputDefinition output : dataflowVersionDefinition.getOutputs()) {
            if (output.getLabel().equals(portId)) {
                return output;
            }
        }
        return null;
    }
}
