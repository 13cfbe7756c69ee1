/*
 * Exposes the stage-facing Dataflow interface by passing fail requests to the hosting
 * DataflowProcess, so a stage can end the run it belongs to.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the public <code>com.g1.dcg.stage.Dataflow</code> interface.  This interface allows stages to do 
 * special things, such as cause the hosting instance of the Dataflow to fail.  This implementation just delegates
 * the requests to the hosting DataflowProcess.
 */
public class DataflowInterfaceImpl implements Dataflow {
    /**
     * The logger is named after the Dataflow interface, not after this class.
     */
    private static final Log log = LogFactory.getLog(Dataflow.class);
    private DataflowProcess dfProcess;

    /**
     * Constructor for the interface implementation - needs the process of the hosting Dataflow to be specified.
     *
     * @param process The hosting process.
     */
    public DataflowInterfaceImpl( DataflowProcess process ) {
        dfProcess = process;
    }

    public void fail( String msg ) {
        try {
            dfProcess.fail( msg );
        } catch ( Exception e ) {
            log.error( "Error failing dataflow: " + msg, e );
            throw new IllegalStateException( "Error failing dataflow: " + msg, e );
        }
    }
}
