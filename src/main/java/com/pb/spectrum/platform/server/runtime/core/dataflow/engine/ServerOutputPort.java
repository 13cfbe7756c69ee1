/*
 * A stage's writing end of a channel, with the schema of the rows it writes. close ends the
 * port's share of the channel; proxies added by index or name wrap the port in the owning stage's
 * context.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.metadata.Schema;

public interface ServerOutputPort extends ServerPort, OutputPort {

    Schema getSchema();

    void setSchema(Schema schema);

    void close();

    void addOutputPortProxy(int pos, OutputPortProxy proxy);

    void addOutputPortProxy(String id, OutputPortProxy proxy);

    void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass);

    void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass);
}
