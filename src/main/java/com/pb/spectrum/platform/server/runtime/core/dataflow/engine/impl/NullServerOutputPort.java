/*
 * Stands in for an output port that nothing is attached to. It accepts writes and logs them at
 * debug level, then discards them, and it keeps only its port id and owning stage. It has no
 * schema, no channel and no proxies, and it always reports itself as not connected.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A placeholder class for output ports that are optional in stages. This implementation will discard any data sent
 * to it.
 */
public class NullServerOutputPort implements ServerOutputPort {
    private static final Log log = LogFactory.getLog(NullServerOutputPort.class);
    /**
     * The port id is mutable through setPortId; the stage is known only after setStage is called.
     */
    private String portId;
    private StageLifecycle sourceStage;

    public NullServerOutputPort(String portId) {
        this.portId = portId;
    }

    @Override
    public String getPortId() {
        return portId;
    }

    @Override
    public void setPortId(String id) {
        portId = id;
    }

    @Override
    public Schema getSchema() {
        // The schema is always null because setSchema ignores its argument.
        return null;
    }

    @Override
    public void setSchema(Schema schema) {
        // schemas not supported in null ports
    }

    @Override
    public StageLifecycle getStage() {
        return sourceStage;
    }

    @Override
    public void setStage(StageLifecycle source) {
        this.sourceStage = source;
    }

    /**
     * initialize and close only trace and hold no state, so they can be called in any order or
     * repeatedly.
     */
    @Override
    public void initialize() {
        if(log.isTraceEnabled()) {
            log.trace("init() called");
        }
    }

    @Override
    public void close() {
        if(log.isTraceEnabled()) {
            log.trace("close() called");
        }
    }

    @Override
    public Channel getChannel() {
        // No channel ever backs this port, which is consistent with isConnected returning false.
        return null;
    }

    @Override
    public void addOutputPortProxy(int pos, OutputPortProxy proxy) {
        // nothing to add to this port
    }

    @Override
    public void addOutputPortProxy(String id, OutputPortProxy proxy) {
        //nothing to add to this port
    }

    @Override
    public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass) {
        // nothing to remove from this port
    }

    @Override
    public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass) {
        // nothing to remove from this port
    }

    @Override
    public void write(DataMap data) {
        // Data is dropped. The string for the log message is built only when debug logging is on.
        if(log.isDebugEnabled()) {
            log.debug("write called: " + data);
        }
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void writeRow(DataRow row) {
        // Rows are dropped in the same way as write, and logged only at debug level.
        if(log.isDebugEnabled()) {
            log.debug("writeRow called: " + row);
        }
    }
}
