/*
 * Reads rows from a channel for a stage, applies an optional field-transformer chain to each one,
 * and records the last real row on the stage context. Reading ends when the END_ROW marker
 * arrives: the port marks itself closed, returns null from then on, and pushes the marker back
 * into the channel. Proxy add and remove calls are forwarded to the owning stage's context.
 * initialize clears the closed flag, so it must run before a port that already reached the end is
 * read again.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.FieldTransformerException;

public class ServerInputPortImpl extends ServerPortImpl implements ServerInputPort
{
    /**
     * Set once END_ROW is read; later reads skip the channel entirely and return null.
     */
    private boolean closed;
    private ChannelFieldTransformer fieldTransformerList;

    public ServerInputPortImpl(Channel channel)
    {
        super(channel);
    }

    public void initialize()
    {
        closed = false;
    }

    /**
     * @see ServerInputPort#setFieldTransformerList(ChannelFieldTransformer)
     */
     public void setFieldTransformerList(ChannelFieldTransformer fieldTransformerList)
     {
         this.fieldTransformerList = fieldTransformerList;
     }

     /**
      * Returns the fieldTransformerList used to transform channel values to Stage values. Can be overridden in subclasses.
      *
      * @return the {@link ChannelFieldTransformer} list
      */
     protected ChannelFieldTransformer getFieldTransformerList()
     {
         return fieldTransformerList;
     }

     /**
     * @see ServerInputPort#read()
     */
    public DataMap read()
    {
        DataMap data = null;
        if (!closed)
        {
            try
            {
                data = getChannel().get();
            }
            catch (InterruptedException ignore)
            {
                // The interrupt flag is restored for the caller, data stays null, and processing
                // continues with that value.
                Thread.currentThread().interrupt();
            }

             // Apply any needed field transformations
             try
             {
                 ChannelFieldTransformer fieldTransformerList = getFieldTransformerList();
                 if (fieldTransformerList != null)
                 {
                     // The transformers run before the end check, so the END_ROW marker is passed
                     // to them as well.
                     fieldTransformerList.transform(data);
                 }
             }
             catch (FieldTransformerException e)
             {
                 throw new DataflowRuntimeException(e);
             }

             // Identity comparison: only the exact END_ROW instance marks the end, never a row
             // that merely looks equal to it.
             if (data == END_ROW)
            {
                closed = true;
                data = null;
                // put the end indicator back so later reads also see the end of data
                try
                {
                    getChannel().put(END_ROW);
                }
                catch (InterruptedException ignore)
                {
                    Thread.currentThread().interrupt();
                }
            }
            else
            {
                // Only real rows are recorded as last data read, and a port with no stage attached
                // skips the record.
                StageLifecycle stage = getStage();
                if (stage!=null) {                    
                    stage.getContext().setLastDataRead(data);
                }
            }
        }

        return data;
    }

    /**
     * @see ServerInputPort#addInputPortProxy(int, InputPortProxy)
     */
    public void addInputPortProxy(int pos, InputPortProxy proxy)
    {
        // Unlike read, this does not check getStage for null, so the port must be attached to a
        // stage before proxies are added or removed.
        getStage().getContext().addInputPortProxy(pos, proxy);
    }

    /**
     * @see ServerInputPort#addInputPortProxy(String, InputPortProxy)
     */
    public void addInputPortProxy(String id, InputPortProxy proxy)
    {
        getStage().getContext().addInputPortProxy(id, proxy);
    }

    /**
     * @see ServerInputPort#removeInputPortProxy(int, Class)
     */
    public void removeInputPortProxy(int pos, Class<InputPortProxy> proxyClass)
    {
        getStage().getContext().removeInputPortProxy(pos, proxyClass);
    }

    /**
     * @see ServerInputPort#removeInputPortProxy(String, Class)
     */
    public void removeInputPortProxy(String id, Class<InputPortProxy> proxyClass)
    {
        getStage().getContext().removeInputPortProxy(id, proxyClass);
    }
}
