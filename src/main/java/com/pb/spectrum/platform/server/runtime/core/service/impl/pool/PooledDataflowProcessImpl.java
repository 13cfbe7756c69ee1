/*
 * Adapts a restartable dataflow to the pooled execute call. Each call times itself with a
 * performance monitor and stores the run mode, resolved username and remote flag on this instance.
 * It then hands the records and overrides to the inherited execute.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.RestartableDataflowProcessImpl;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.List;
import java.util.Map;

/**
 * This class is an {@link RestartableDataflowProcessImpl} that also implements the {@link PooledDataflowProcess}
 * interface, which gives aspects or other processing a known point upon which to attach.
 */
public class PooledDataflowProcessImpl extends RestartableDataflowProcessImpl implements PooledDataflowProcess {

    /**
     * Constructor
     * 
     * @param dataflowProcess
     * @param inputData
     * @param outputData
     */
    public PooledDataflowProcessImpl(DataflowProcess dataflowProcess, List<DataMap> inputData, List<DataMap> outputData) {
        // The lists must be the ones the dataflow was created with, which is how
        // PooledDataflowProcessFactory passes them.
        super(dataflowProcess, inputData, outputData);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcess#execute(java.lang.String,
     * com.pb.spectrum.platform.server.runtime.core.license.RunMode, java.util.List, java.util.Map, boolean)
     */
    @Override
    public List<DataMap> execute(String username, RunMode runMode, List<DataMap> inputData,
            Map<String, String> overrideProperties, boolean remote) throws DataflowRuntimeException {
    	Monitor monitor = MonitorFactory.start("PooledDataflowProcess");
    	try {
    		// These setters run on every call, so values left by an earlier use of the same pooled
    		// instance are always overwritten.
    		this.setRunMode(runMode);
    		String localUsername = username;
    		if (localUsername == null) {
    			// A null username falls back to the name SecurityHelper reports as logged in.
    			localUsername = SecurityHelper.getLoggedInUsername();
    		}
    		this.setUsername(localUsername);
    		this.setRemote(remote);
    		return super.execute(inputData, overrideProperties);
    	} finally {
    		// The monitor is stopped in finally, so failed runs are timed too.
    		monitor.stop();
    	}
    }
}
