/*
 * Registers one DataflowInterfaceImpl, bound to the given process, with every stage context it
 * visits.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * A stage context visitor to inject the Dataflow interface into all of the stages
 */
public class DataflowInterfaceVisitor implements StageContextVisitor {

    private DataflowInterfaceImpl dataflowInterface;

    public DataflowInterfaceVisitor( DataflowProcess process ) {
        // A single instance is shared by all visited stages, so every stage's fail call reaches
        // the same process.
        dataflowInterface = new DataflowInterfaceImpl( process );
    }

    @Override
    public void visit(ServerStageContext context) throws Exception {
        // Registered under the com.g1.dcg.stage.Dataflow class as the key.
        context.registerInterface(Dataflow.class, dataflowInterface);
    }
}
