/*
 * Puts rows into a channel until the port is closed, then rejects further writes with
 * AbortedException. close closes the channel only on its first call after initialize, and
 * initialize reopens the port. The schema is never null because it falls back to a shared empty
 * instance. Proxy registration is forwarded to the owning stage's context.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.common.data.DataMapUtil;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;

/**
 * Basic {@link ServerOutputPort} implementation.
 */
public class ServerOutputPortImpl extends ServerPortImpl implements ServerOutputPort
{
    /**
     * A single shared instance stands in for every port that has no schema, so getSchema never
     * returns null.
     */
    private static final Schema EMPTY_SCHEMA = new Schema();

    private Schema schema = EMPTY_SCHEMA;
    /**
     * Declared volatile so that a close made on one thread is seen by a writer running on another.
     */
    private volatile boolean closed;

    public ServerOutputPortImpl(Channel channel)
    {
        super(channel);
    }

    /**
     * @see com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort#getSchema()
     */
    public Schema getSchema()
    {
        return schema;
    }

    /**
     * @see ServerOutputPort#setSchema(Schema)
     */
    public void setSchema(Schema schema)
    {
        this.schema = schema == null ? EMPTY_SCHEMA : schema;
    }

    /**
     * @see ServerOutputPort#initialize
     */
    public void initialize()
    {
        closed = false;
    }

    /**
     * @see ServerOutputPort#close()
     */
    public void close()
    {
        // This check makes repeated close calls harmless: the channel is closed at most once until
        // initialize resets the flag.
        if (!closed)
        {
            closed = true;
            getChannel().close();
        }
    }

    /**
     * @see ServerOutputPort#addOutputPortProxy(int, OutputPortProxy)
     */
    public void addOutputPortProxy(int pos, OutputPortProxy proxy)
    {
        getStage().getContext().addOutputPortProxy(pos, proxy);
    }

    /**
     * @see ServerOutputPort#addOutputPortProxy(String, OutputPortProxy)
     */
    public void addOutputPortProxy(String id, OutputPortProxy proxy)
    {
        getStage().getContext().addOutputPortProxy(id,proxy);
    }

    /**
     * @see ServerOutputPort#removeOutputPortProxy(int, Class)
     */
    public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass)
    {
        getStage().getContext().removeOutputPortProxy(pos, proxyClass);
    }

    /**
     * @see ServerOutputPort#removeOutputPortProxy(String, Class)
     */
    public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass)
    {
        getStage().getContext().removeOutputPortProxy(id, proxyClass);
    }

    /**
     * @see com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort#writeRow(com.g1.dcg.message.DataRow)
     */
    public void writeRow(DataRow dataRow)
    {
        write(DataMapUtil.create(dataRow));
    }

    /**
     * @see ServerOutputPort#write(com.g1.dcg.stage.DataMap)
     */
    public void write(DataMap data)
    {
        if (closed)
        {
            // Any write after close fails at once with AbortedException, and nothing is put into
            // the channel.
            throw new AbortedException();
        }
        try 
        {
            getChannel().put(data);
        } 
        catch (InterruptedException e)
        {
            // On interrupt the flag is restored and the row is not put; no exception reaches the
            // caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @see com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort#isConnected()
     */
    public boolean isConnected()
    {
        // Always reports connected; this class keeps no state for an unconnected port.
        return true;
    }
}
