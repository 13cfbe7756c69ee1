/*
 * Puts every input and output port of a stage behind a PauseThreadGate, so closing the gate
 * pauses the whole dataflow at its next read or write and opening it resumes it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortProxySupport;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

/**
 * Stage context visitor that wraps every input and output port of each visited stage in a proxy
 * checking one shared PauseThreadGate before each transfer.
 */
public class PausePortDecorator implements StageContextVisitor {

    /**
     * One gate shared by all proxies this decorator creates, so a single close holds every port of
     * every stage it visited.
     */
    private final PauseThreadGate gate;

    public PausePortDecorator(PauseThreadGate gate) {
        this.gate = gate;
    }

    @Override
    public void visit(ServerStageContext context) {
        for (int x = 0; x < context.getNumberInputPorts(); x++) {
            // Port indexes run from 0 to the stage's port count minus one; a stage with no ports
            // gets no proxies.
            context.addInputPortProxy(x, new PauseInputPortProxy(gate));
        }
        for (int x = 0; x < context.getNumberOutputPorts(); x++) {
            context.addOutputPortProxy(x, new PauseOutputPortProxy(gate));
        }
    }

    static class PauseInputPortProxy extends InputPortProxySupport {
        private final PauseThreadGate gate;

        PauseInputPortProxy(PauseThreadGate gate) {
            this.gate = gate;
        }

        @Override
        public DataMap read() {
            // The gate is passed before the row is taken, so a paused thread holds no row while it
            // waits.
            gate.pass();
            return super.read();
        }
    }

    static class PauseOutputPortProxy extends OutputPortProxySupport {
        private final PauseThreadGate gate;

        PauseOutputPortProxy(PauseThreadGate gate) {
            this.gate = gate;
        }

        @Override
        public void write(DataMap data) {
            // Passing the gate before delegating means a paused writer has not yet handed the row
            // downstream.
            gate.pass();
            super.write(data);
        }

        @Override
        public void writeRow(DataRow row) {
            // goes through write, which passes the gate
            super.writeRow(row);
        }
    }
}
