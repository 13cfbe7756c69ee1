/*
 * Holds a built dataflow process together with the inputs that feed its source channels. A runner
 * can then start a receiver on those inputs and run the process; execute and cancel delegate to
 * the process.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

import java.util.List;

public class RemoteStageProcess {
	
	private List<RemoteStageInput> inputs;
	private DataflowProcess dataflowProcess;
	
	public RemoteStageProcess( DataflowProcess process, List<RemoteStageInput> inputs ) {
		this.dataflowProcess = process;
		this.inputs = inputs;
	}

	public List<RemoteStageInput> getInputs() { return this.inputs; }
	
	public void execute() {
		dataflowProcess.run();
	}
	
	public void cancel(String msg) throws Exception {
		dataflowProcess.cancel(msg);
	}
}
