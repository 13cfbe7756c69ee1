/*
 * Declares the entry points that build a DataflowProcess and then steer it while it runs, on top
 * of the provider and publisher contracts it extends. The createDataflowProcess overloads differ
 * in how the flow and its data are supplied: a version definition with decorators and system
 * options, inspection input data, per-chain DataMap iterables and collections, Channel lists, or a
 * Namespace for decorator and microflow use. Every build path can reject its input with a
 * ValidationException. validateDataflow checks a definition and returns results without building
 * anything. Once a process exists, pauseDataflow, resumeDataflow, cancelDataflow and failDataflow
 * act on it by dataflow id and report problems as DataflowRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInputData;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Namespace;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Creates and controls dataflow processes
 */
public interface DataflowRuntimeManager extends DataflowRuntimeProvider,
		DataflowRuntimePublisher {

	/**
	 * @param dataflowId
	 * @param definition
	 * @param decorators
	 * @param systemOptions
	 */
	DataflowProcess createDataflowProcess(String dataflowId,
			DataflowVersionDefinition definition,
			List<DataflowDecorator> decorators, Map<String, String> systemOptions) 
					throws ValidationException;


	/**
	 * @param definition
	 *          information on a Dataflow to execute
	 * @param inputData
	 *          input data to use for the dataflow
	 */
	DataflowProcess createDataflowProcess(DataflowVersionDefinition definition, List<InspectionInputData> inputData)
			throws ValidationException;


	/**
	 * @param dataflowId
	 * @param inputChains
	 * @param outputChains
	 * @param user
	 * @param systemOptions
	 * @throws ValidationException
	 */
	DataflowProcess createDataflowProcess(String dataflowId, 
			List<Iterable<DataMap>> inputChains,
			List<Collection<DataMap>> outputChains, String user, Map<String, String> systemOptions) throws ValidationException;


	/**
	 * @param definition
	 * @param inputChains
	 * @param outputChains
	 */
	DataflowProcess createDataflowProcess(DataflowVersionDefinition definition,
			List<Channel> inputChains, List<Channel> outputChains) throws ValidationException;


	/**
	 * Creates a dataflow for a decorator and/or microflow
	 * @param namespace
	 * @param definition
	 * @param decorators
	 * @param inputChains
	 * @param outputChains
	 * @param systemOptions
	 * @throws ValidationException
	 */
	public DataflowProcess createDataflowProcess(Namespace namespace,
			DataflowVersionDefinition definition,
			List<DataflowDecorator> decorators,
			List<Channel> inputChains,
			List<Channel> outputChains,
			Map<String, String> systemOptions) throws ValidationException;

	
	/**
	 * Builds a process from ids rather than from a definition object: the dataflow id names the
	 * flow, and the caller fixes the process id instead of leaving it to the implementation. Input
	 * and output are given as Channel lists, unlike the other id-based overload, which takes
	 * DataMap iterables and collections. The user and the system options are passed straight
	 * through, and a validation failure surfaces as ValidationException.
	 */
	public DataflowProcess createDataflowProcess(String dataflowId, 
			String processId,
			List<Channel> inputChains,
			List<Channel> outputChains, 
			String user, 
			Map<String, String> systemOptions)  throws ValidationException;

	/**
	 * @param definition 
	 * @param input
	 * @param output
	 */
	DataflowProcess createDataflowProcess(DataflowVersionDefinition definition,
			Iterable<DataMap> input, Collection<DataMap> output) throws ValidationException;


	/**
	 * @param definition
	 */
	ValidationResults validateDataflow(DataflowVersionDefinition definition);

	/**
	 * Attempts to pause the running Dataflow associated with the provided id
	 * 
	 * @param dataflowId
	 *          the unique id of the Dataflow to pause
	 * @throws DataflowRuntimeException
	 */
	void pauseDataflow(String dataflowId) throws DataflowRuntimeException;

	/**
	 * Puts a paused Dataflow into the running state.
	 * 
	 * @param dataflowId
	 *          the id of the paused dataflow
	 * @throws DataflowRuntimeException
	 *           thrown if the Dataflow doesn't currently exist, or if the
	 *           Dataflow is not in a paused state
	 */
	void resumeDataflow(String dataflowId) throws DataflowRuntimeException;

	/**
	 * Attempts to cancel the specified DataflowProcess.
	 * 
	 * @param dataflowId
	 *          the id of the DataflowProcess to cancel
	 * @param reason
	 *          the reason for the cancelation
	 * @throws DataflowRuntimeException
	 *           thrown if the Dataflow doesn't currently exist
	 */
	void cancelDataflow(String dataflowId, String reason)
			throws DataflowRuntimeException;


	/**
	 * @param id
	 * @param reason
	 * @throws DataflowRuntimeException
	 */
	void failDataflow(String id, String reason)
			throws DataflowRuntimeException;

}
