package com.pb.spectrum.platform.stages.externalws.runtime.invoker;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;

import java.util.List;

/**
 * Calls an external web service for one input record and returns the output records its
 * response maps to.
 */
public interface WebServiceInvoker
{
	void init();

	StageInterface getStageInterface();

	List<DataMap> invoke(DataMap record) throws WebServiceInvocationException;
}
