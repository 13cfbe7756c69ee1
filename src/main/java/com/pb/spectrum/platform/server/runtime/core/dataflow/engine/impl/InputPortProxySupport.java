/*
 * One link in a chain of input-port wrappers: every call is passed on to the next port, which may
 * be another proxy. Subclasses override read to look at or change rows on their way to the stage.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

public class InputPortProxySupport extends PortProxySupport implements InputPortProxy
{
    public void setInputPort(ServerInputPort inputPort)
    {
        // Same linking as OutputPortProxySupport.setOutputPort: the new port goes below the last
        // proxy, so the channel's own port stays at the bottom.
        ServerInputPort pp = (ServerInputPort) getProxiedPort();
        if (pp instanceof InputPortProxy)
        {
            ((InputPortProxy) pp).setInputPort(inputPort);
        }
        else
        {
            setProxiedPort(inputPort);
            if (inputPort instanceof InputPortProxy)
            {
                ((InputPortProxy) inputPort).setInputPort(pp);
            }
        }
    }

    public void removePortProxy(Class<? extends InputPortProxy> portProxyClass)
    {
        ServerPort proxiedPort = getProxiedPort();
        if (!(proxiedPort instanceof InputPortProxy))
            return;
        InputPortProxy pp = (InputPortProxy) proxiedPort;
        if (portProxyClass.isInstance(pp))
        {
            setProxiedPort(pp.getProxiedPort());
        }
        else
        {
            pp.removePortProxy(portProxyClass);
        }
    }

    private ServerInputPort next()
    {
        return (ServerInputPort) getProxiedPort();
    }

    public DataMap read()
    {
        return next().read();
    }

    public void setFieldTransformerList(ChannelFieldTransformer fieldTransformerList)
    {
        next().setFieldTransformerList(fieldTransformerList);
    }

    public void initialize()
    {
        next().initialize();
    }

    public Channel getChannel()
    {
        return next().getChannel();
    }

    public void addInputPortProxy(int pos, InputPortProxy proxy)
    {
        next().addInputPortProxy(pos, proxy);
    }

    public void addInputPortProxy(String id, InputPortProxy proxy)
    {
        next().addInputPortProxy(id, proxy);
    }

    public void removeInputPortProxy(int pos, Class<InputPortProxy> proxyClass)
    {
        next().removeInputPortProxy(pos, proxyClass);
    }

    public void removeInputPortProxy(String id, Class<InputPortProxy> proxyClass)
    {
        next().removeInputPortProxy(id, proxyClass);
    }
}
