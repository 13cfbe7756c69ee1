/*
 * Common part of the engine's input and output ports: the port id, the stage that owns the port,
 * the channel behind it and the END_ROW marker that ends a stream.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;

public interface ServerPort {

    /**
     * Marks the end of the rows on a channel; compared by identity.
     */
    DataMap END_ROW = new DefaultDataMap();

    String getPortId();

    void setPortId(String id);

    StageLifecycle getStage();

    void setStage(StageLifecycle stage);

    Channel getChannel();

    void initialize();
}
