/*
 * A channel fed from an Iterable instead of an upstream stage (a dataflow's inputs when the caller
 * supplies the rows): on start a feeder thread writes every row through its own port and closes it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Startable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The feed begins on start, not on initialize. Initialize runs first so that every port in the
 * proxy chain is ready before rows flow.
 */
public class IterableSourceChannel extends ActiveChannel implements Startable {

    private static final Log log = LogFactory.getLog(IterableSourceChannel.class);

    /**
     * May be null; the feed then only closes the port. A fresh iterator is taken from it each time
     * the channel is fed.
     */
    private final Iterable<DataMap> data;
    /**
     * The bottom of the proxy chain. top starts as this port and changes only when a proxy is
     * added or removed at the outermost place.
     */
    private final SourcePort sourcePort;
    /**
     * The outermost port of the source port's proxy chain; rows are written through it.
     */
    private ServerOutputPort top;

    public IterableSourceChannel(String id, Iterable<DataMap> data) {
        super(id);
        this.data = data;
        this.sourcePort = new SourcePort();
        // The source port takes the channel's id as its port id.
        this.sourcePort.setPortId(id);
        this.top = sourcePort;
        // Registers the source port in the inherited output-port list; newOutputPort here adds
        // none.
        outputPorts.add(sourcePort);
    }

    /**
     * Stages never write to this channel; its only writer is its own port.
     */
    @Override
    public ServerOutputPort newOutputPort() {
        throw new UnsupportedOperationException("Channel " + getId() + " is fed by its own rows");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Initializes through the outermost port, so each proxy in the chain is initialized along
        // with the source port.
        top.initialize();
    }

    @Override
    public void start() {
        // The rows are written on a thread of their own, so start returns at once. The thread is a
        // daemon and does not keep the JVM running.
        Thread feeder = new Thread(new Runnable() {
            @Override
            public void run() {
                feed();
            }
        }, "Dataflow-source-" + getId());
        feeder.setDaemon(true);
        feeder.start();
    }

    private void feed() {
        // top is read once here, so a proxy added or removed after feeding has begun does not
        // change the port the rows go through.
        ServerOutputPort port = top;
        try {
            if (data != null) {
                for (DataMap row : data) {
                    port.write(row);
                }
            }
            // Reached only after the last row, or at once when data is null, so readers see the
            // end only after all rows.
            port.close();
        } catch (AbortedException e) {
            // the dataflow was aborted; the channel is already closed
            if (log.isDebugEnabled()) {
                log.debug("Feeding " + getId() + " stopped by an abort");
            }
        } catch (RuntimeException e) {
            // Any other runtime failure, from the iterator or from a write, is reported first and
            // then the channel is aborted.
            reportFailure(e);
            abort();
        }
    }

    private void reportFailure(RuntimeException e) {
        // The failure goes to the first input port that has a stage. It is only logged when no
        // reading port has a stage.
        for (ServerInputPort inputPort : getInputPorts()) {
            StageLifecycle stage = inputPort.getStage();
            if (stage != null) {
                stage.getContext().exceptionThrown(e);
                return;
            }
        }
        log.error("Unable to read the rows of channel " + getId(), e);
    }

    /**
     * Synchronized with removeProxy so that one thread at a time changes the chain. When top is
     * already a proxy, it is asked to link the new one in. Otherwise the new proxy wraps the
     * source port and becomes the outermost port.
     */
    private synchronized void addProxy(OutputPortProxy proxy) {
        if (top instanceof OutputPortProxy) {
            ((OutputPortProxy) top).setOutputPort(proxy);
        } else {
            proxy.setOutputPort(top);
            top = proxy;
        }
    }

    /**
     * Unlinks the outermost proxy if it is of the given class; otherwise the request is passed
     * down the chain. When no proxy matches, the chain stays as it was.
     */
    private synchronized void removeProxy(Class<? extends OutputPortProxy> proxyClass) {
        if (proxyClass.isInstance(top)) {
            top = (ServerOutputPort) ((OutputPortProxy) top).getProxiedPort();
        } else if (top instanceof OutputPortProxy) {
            ((OutputPortProxy) top).removePortProxy(proxyClass);
        }
    }

    /**
     * The position and id arguments are ignored. The channel has a single port, so every proxy
     * goes on the same chain.
     */
    private class SourcePort extends ServerOutputPortImpl {

        SourcePort() {
            super(IterableSourceChannel.this);
        }

        @Override
        public void addOutputPortProxy(int pos, OutputPortProxy proxy) {
            addProxy(proxy);
        }

        @Override
        public void addOutputPortProxy(String id, OutputPortProxy proxy) {
            addProxy(proxy);
        }

        @Override
        public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass) {
            removeProxy(proxyClass);
        }

        @Override
        public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass) {
            removeProxy(proxyClass);
        }
    }
}
