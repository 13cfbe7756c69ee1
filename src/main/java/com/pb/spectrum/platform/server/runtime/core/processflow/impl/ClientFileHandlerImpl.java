/*
 * Records client-supplied file resources against one process id in the status runtime manager, so
 * files handed over during a run are tracked for that run.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.impl;

import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.core.processflow.ClientFileHandler;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;

import java.util.Collection;

public class ClientFileHandlerImpl implements ClientFileHandler {

    private ProcessFlowStatusRuntimeManager processFlowStatusRuntimeManager;
	private String processId;
    
    /**
     * The process id is fixed at construction; only the status manager can be replaced later.
     */
    ClientFileHandlerImpl(String processId, ProcessFlowStatusRuntimeManager statusMgr) {
    	this.processId = processId;
    	this.processFlowStatusRuntimeManager = statusMgr;
    }

    public void setProcessFlowStatusRuntimeManager(
    		ProcessFlowStatusRuntimeManager runtimeManager) {
    	processFlowStatusRuntimeManager = runtimeManager;
    }
    
    @Override
	public void registerFileResources(Collection<FileResource> files) {
    	// A null collection is ignored.
    	if (files != null) {
			processFlowStatusRuntimeManager.addFileResources(processId, files);
		}
	}
}
