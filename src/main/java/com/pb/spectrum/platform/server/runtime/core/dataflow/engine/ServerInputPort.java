/*
 * A stage's reading end of a channel. Proxies added by index or name wrap the port in the owning
 * stage's context.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

public interface ServerInputPort extends ServerPort, InputPort {

    void setFieldTransformerList(ChannelFieldTransformer fieldTransformerList);

    void addInputPortProxy(int pos, InputPortProxy proxy);

    void addInputPortProxy(String id, InputPortProxy proxy);

    void removeInputPortProxy(int pos, Class<InputPortProxy> proxyClass);

    void removeInputPortProxy(String id, Class<InputPortProxy> proxyClass);
}
