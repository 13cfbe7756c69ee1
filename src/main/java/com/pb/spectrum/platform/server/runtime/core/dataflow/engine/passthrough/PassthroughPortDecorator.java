/*
 * Decorates a stage context during a visit so that passthrough stages read and write through
 * proxies. Only stages whose metadata is marked passthrough and whose configuration is not remote
 * are changed; all others are left untouched. One PassthroughState is created for each stage and
 * handed to every input and output proxy. As a result, the last record read on any input port is
 * the base that every output write is merged into.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.passthrough;

import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.InputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

/**
 * This visitor checks if the stage is passthrough, and if so, attaches proxies to it's
 * in/out ports.  The proxies cache live references to the input records used as
 * 'base' for passthrough field values, and write records to a single base record.
 * 
 */
public class PassthroughPortDecorator implements StageContextVisitor
{
    /**
     * Checks if the stage is passthrough, and if so, attaches proxies to it's
     * in/out ports. The proxies cache live references to the input records used
     * as 'base' for passthrough field values, and write records to a single
     * base record.
     * 
     * @param context
     *            the context which we will be decorating
     */
    public void visit (ServerStageContext context)
    {
        StageRegistration stageDescriptor = context.getDescriptor();       
        
        // Remote stages are skipped even when their metadata says passthrough, so they get no
        // passthrough proxies.
        if (stageDescriptor.getMetadata().isPassthrough()
                && !stageDescriptor.getConfiguration().isRemote()) {
            int numInputPorts = context.getNumberInputPorts();
            // Sharing this single instance across all ports is what ties a write on any output
            // back to the latest read on any input.
            PassthroughState passthroughState = new PassthroughState();
            for (int x = 0; x < numInputPorts; x++) {
                InputPortProxy proxy = new PassthroughInputPortProxy(passthroughState);
                context.addInputPortProxy(x, proxy);
            }
            
            int numOutputPorts = context.getNumberOutputPorts();
            for (int x = 0; x < numOutputPorts; x++) {
                OutputPortProxy proxy = new PassthroughOutputPortProxy(
                        passthroughState);
                context.addOutputPortProxy(x, proxy);
            }
        }
    }
}
