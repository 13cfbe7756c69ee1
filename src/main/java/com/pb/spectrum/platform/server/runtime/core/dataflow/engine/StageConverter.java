package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

/**
 * Converts a stage definition for a stage registration
 */
public interface StageConverter {
	
	/**
	 * Converts the stage definition using the given stage registration
	 * @param config
	 * @param stageDefinition
	 * @return the converted stage definition
	 * @throws MicroFlowException
	 */
	public DataflowStageDefinition convert(StageRegistration config, DataflowStageDefinition stageDefinition) throws MicroFlowException;
}
