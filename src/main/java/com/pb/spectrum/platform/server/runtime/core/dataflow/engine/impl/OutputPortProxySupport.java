/*
 * Acts as one link in a chain of output-port wrappers. Every ServerOutputPort call is cast and
 * passed on to the port held in PortProxySupport's proxied-port slot, and that port may itself be
 * another proxy. setOutputPort and removePortProxy walk the chain recursively, so a port can be
 * inserted at, or unlinked from, any depth without the caller knowing how many proxies sit in
 * front of it. Subclasses override single methods to change data on the way through. Because
 * writeRow goes through write, one override of write covers both.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.common.data.DataMapUtil;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;

/**
 * Forwards calls to an {@link ServerOutputPort} implementation. Intended to be extended by implementations
 * to modify a subset of functionality.
 */
public class OutputPortProxySupport extends PortProxySupport implements OutputPortProxy
{

    /**
     * @see OutputPortProxy#setOutputPort(ServerOutputPort)
     */
    public void setOutputPort(ServerOutputPort outputPort)
    {
        // When the current target is itself a proxy, the call is handed down to it. The new port
        // therefore ends up below the last proxy in the chain, not directly under this one.
        ServerOutputPort pp = (ServerOutputPort)getProxiedPort();
        if (pp != null && pp instanceof OutputPortProxy)
        {
            ((OutputPortProxy)pp).setOutputPort(outputPort);
        }
        else
        {
            // The last proxy has been reached, so the new port becomes its target. If the new port
            // is itself a proxy, the previous target is reattached under it, which keeps the
            // non-proxy port at the bottom. E.g. chain A→P with A.setOutputPort(B), B a proxy,
            // yields A→B→P.
            setProxiedPort(outputPort);
            if (outputPort instanceof OutputPortProxy)
            {
                ((OutputPortProxy)outputPort).setOutputPort(pp);
            }
        }
    }
    /**
     * @see com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy#removePortProxy(Class)
     */
    public void removePortProxy(Class<? extends OutputPortProxy> portProxyClass)
    {
        ServerPort proxiedPort = getProxiedPort();
        // A non-proxy target means the end of the chain was reached without a match, so nothing is
        // removed.
        if (!(proxiedPort instanceof OutputPortProxy))
            return;
        OutputPortProxy pp = (OutputPortProxy)proxiedPort;
        // Matches when the requested class is pp's runtime class or a subclass of it. Only the
        // first match found walking down is unlinked, by splicing pp's own target into this link.
        if (pp.getClass().isAssignableFrom(portProxyClass))
        {
            ServerPort serverPort = pp.getProxiedPort();
            setProxiedPort(serverPort);
        }
        else
        {
            // No match at this depth, so the search continues one link further down the chain.
            pp.removePortProxy(portProxyClass);
        }
    }

    /**
     * @see ServerOutputPort#getSchema()
     */
    public Schema getSchema()
    {
        // Like every forwarding method here, this needs a target to have been set, and that target
        // must be a ServerOutputPort for the cast to succeed.
        return ((ServerOutputPort)getProxiedPort()).getSchema();
    }

    /**
     * @see ServerOutputPort#setSchema(Schema)
     */
    public void setSchema(Schema schema)
    {
        ((ServerOutputPort)getProxiedPort()).setSchema(schema);
    }

    /**
     * @see ServerOutputPort#writeRow(DataRow)
     */
    public void writeRow(DataRow data)
    {
        // The row is converted here and routed through this class's write, so a subclass that
        // overrides write also sees rows sent via writeRow.
        write(DataMapUtil.create(data));
    }

    /**
     * @see ServerOutputPort#write(com.g1.dcg.stage.DataMap)
     */
    public void write(DataMap data)
    {
        ((ServerOutputPort)getProxiedPort()).write(data);
    }

    /**
     * @see ServerOutputPort#isConnected()
     */
    public boolean isConnected()
    {
        return ((ServerOutputPort)getProxiedPort()).isConnected();
    }

    /**
     * @see ServerOutputPort#initialize()
     */
    public void initialize()
    {
        ((ServerOutputPort)getProxiedPort()).initialize();
    }

    /**
     * @see ServerOutputPort#close()
     */
    public void close()
    {
        ((ServerOutputPort)getProxiedPort()).close();
    }

    /**
     * @see ServerOutputPort#getChannel()
     */
    public Channel getChannel()
    {
        return ((ServerOutputPort)getProxiedPort()).getChannel();
    }

    /**
     * @see ServerOutputPort#addOutputPortProxy(int, OutputPortProxy)
     */
    public void addOutputPortProxy(int pos, OutputPortProxy proxy)
    {
        ((ServerOutputPort)getProxiedPort()).addOutputPortProxy(pos, proxy);
    }

    /**
     * @see ServerOutputPort#addOutputPortProxy(String, OutputPortProxy)
     */
    public void addOutputPortProxy(String id, OutputPortProxy proxy)
    {
        ((ServerOutputPort)getProxiedPort()).addOutputPortProxy(id, proxy);
    }

    /**
     * @see ServerOutputPort#removeOutputPortProxy(int, Class)
     */
    public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass)
    {
        ((ServerOutputPort)getProxiedPort()).removeOutputPortProxy(pos, proxyClass);
    }

    /**
     * @see ServerOutputPort#removeOutputPortProxy(String, Class)
     */
    public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass)
    {
        ((ServerOutputPort)getProxiedPort()).removeOutputPortProxy(id,proxyClass);
    }
}
