/*
 * Connects the output ports of upstream stages to the input ports of downstream stages (named from
 * the reader's side); the channel ends when all its output ports have closed.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

import java.util.List;

public interface Channel {

    String getId();

    ServerInputPort newInputPort();

    ServerOutputPort newOutputPort();

    List<ServerInputPort> getInputPorts();

    List<ServerOutputPort> getOutputPorts();

    DataMap get() throws InterruptedException;

    boolean put(DataMap dataMap) throws InterruptedException;

    /**
     * Prepares the channel for a run.
     */
    void initialize();

    void abort();

    void close();

    ChannelFieldTransformer getChannelDataTransformer();

    ChannelFieldTransformer getLogicalChannelDataTransformer();

    void appendFieldTransformerList(ChannelFieldTransformer transformerList);

    void prependFieldTransformerList(ChannelFieldTransformer transformerList);
}
