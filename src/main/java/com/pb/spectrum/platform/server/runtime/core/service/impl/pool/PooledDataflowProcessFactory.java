/*
 * Builds the pooled instances for one service. Each makeObject call asks the
 * DataflowRuntimeManager for a dataflow wired to a fresh input list and a fresh output list, runs
 * its postBuild step, and wraps it in a PooledDataflowProcessImpl together with those same lists.
 * The first instance built is also walked with a visitor that records the names of its stages,
 * which ServicePool.containsStage uses to decide which pools a stage change affects. The manager
 * and the service name must be set before the pool first calls makeObject.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.DataflowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Factory for creation of PooledDataflowProcesses
 */
public class PooledDataflowProcessFactory extends BasePoolableObjectFactory {
	
	/** Logger. */
	private static final Log log = LogFactory.getLog(PooledDataflowProcessFactory.class);

	private DataflowRuntimeManager dataflowRuntimeManager = null;
    private String serviceName;
    private Set<String> stageNames;

    public void setDataflowRuntimeManager(DataflowRuntimeManager dfMgr) {
        this.dataflowRuntimeManager = dfMgr;
    }
    
    public void setServiceName(String serviceName) {
    	this.serviceName = serviceName;
    }

	/**
	 * Stays null until the first makeObject call completes, so callers must handle null.
	 */
	public Set<String> getStageNames() {
		return stageNames;
	}
	
    @Override
    public Object makeObject() throws Exception {
        try {
            // The same list objects go to both the dataflow and the wrapper, so the wrapper feeds
            // records into, and reads results from, the lists the dataflow was built on.
            List<DataMap> inputData = new ArrayList<DataMap>();
            List<DataMap> outputData = new ArrayList<DataMap>();

            List<Iterable<DataMap>> inputLists = new ArrayList<Iterable<DataMap>>();
            inputLists.add(inputData);
            List<Collection<DataMap>> outputLists = new ArrayList<Collection<DataMap>>();
            outputLists.add(outputData);
            DataflowProcess dataflowProcess = dataflowRuntimeManager.createDataflowProcess(serviceName,
                            inputLists, outputLists, 
                            null, 
                            Collections.<String, String>emptyMap()
                );
            
            dataflowProcess.postBuild();
            if (log.isDebugEnabled()) {
                log.debug("** Created pooled dataflow for: " + serviceName);
            }
            
            // Stage names come from the first instance only, and later instances keep that set.
            if (stageNames == null) {
                StageNameVisitor visitor = new StageNameVisitor();
                dataflowProcess.accept(visitor);
                stageNames = visitor.getStageNames();
            }
            return new PooledDataflowProcessImpl(dataflowProcess, inputData, outputData);
        } catch (Exception e) {
        	// Any failure, including an unset manager, reaches the pool as a
        	// DataflowRuntimeException that wraps the cause.
        	throw new DataflowRuntimeException(e);
        }
    }
    
    private static class StageNameVisitor implements StageContextVisitor {

        private Set<String> stageNames = new HashSet<String>();

        @Override
        public void visit(ServerStageContext context) throws Exception {
        	stageNames.add(context.getDescriptor().getMetadata().getName());
        }
        
        public Set<String> getStageNames() { 
        	return this.stageNames;
        }
    }
}
