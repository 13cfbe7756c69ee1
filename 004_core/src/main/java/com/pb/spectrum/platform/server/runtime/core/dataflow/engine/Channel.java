/*
 * Connects the output ports of upstream stages to the input ports of downstream stages. Naming
 * follows the reader's side: newInputPort makes a port that a downstream stage reads, and
 * newOutputPort makes a port that an upstream stage writes. put and get move rows; close is called
 * once per output port, and the channel ends when all have closed. Field transformers change the
 * rows on their way through.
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
