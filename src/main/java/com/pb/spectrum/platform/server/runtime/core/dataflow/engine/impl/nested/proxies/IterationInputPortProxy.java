/*
 * The iterated input of a nested dataflow: in each iteration it hands one row of the enclosing
 * stage's port to the nested dataflow and then reports the end. initialize starts the next
 * iteration. When the enclosing port itself ends, the shared IterationSync learns that this was
 * the last iteration.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerInputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortProxySupport;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.IterationSync;

public class IterationInputPortProxy extends InputPortProxySupport {

    private final IterationSync iterationSync;
    private boolean delivered;

    public IterationInputPortProxy(ServerInputPort iteratedPort, IterationSync iterationSync) {
        // linked directly: the enclosing port's own proxy chain stays as it is
        setProxiedPort(iteratedPort);
        this.iterationSync = iterationSync;
    }

    @Override
    public synchronized DataMap read() {
        if (delivered) {
            return null;
        }
        delivered = true;
        DataMap row = super.read();
        if (row == null) {
            iterationSync.inputExhausted();
        }
        return row;
    }

    /**
     * Starts the next iteration; the enclosing port is not touched.
     */
    @Override
    public synchronized void initialize() {
        delivered = false;
    }
}
