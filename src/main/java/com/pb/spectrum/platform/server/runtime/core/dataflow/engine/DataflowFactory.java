/*
 * Builds Dataflow instances and reports on the thread pool behind them. The four createDataflow
 * overloads accept either a version definition or a dataflow id, process id and name. They
 * optionally add a Namespace, decorators, input and output Channels, a user and system options.
 * Each one also takes an EventDispatcher, and each can reject its input with a
 * ValidationException. The remaining getters expose pool statistics whose names match those of
 * java.util.concurrent.ThreadPoolExecutor: active, core, largest, maximum and current thread
 * counts, keep-alive time, and task counts.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.List;
import java.util.Map;

/**
 * Every creation path here takes an EventDispatcher explicitly, whereas the createDataflowProcess
 * overloads in DataflowRuntimeManager take none.
 */
public interface DataflowFactory {

	/**
	 * Creates a Dataflow that is custom to the runtime environment by
	 * instantiating the StageRunners for the supplied StageDefinitions, creating
	 * chains in between the names provided and connecting the Stages in
	 * sequence.
	 * 
	 * @param definition
	 *          an Object defining all of the configuration necessary to construct
	 *          and run the Dataflow
	 * @param inputChains
	 *          the chains to attach to any injected data
	 * @param outputChains
	 *          the chains to attach to any output data
	 * @param eventDispatcher
	 * @return an initialized Dataflow
	 * @throws ValidationException
	 */
	public Dataflow createDataflow(DataflowVersionDefinition definition,
			List<Channel> inputChains, List<Channel> outputChains, 
			EventDispatcher eventDispatcher)
        throws ValidationException;
	
	/**
	 * Creates a Dataflow that is custom to the runtime environment by
	 * instantiating the StageRunners for the supplied StageDefinitions, creating
	 * chains in between the names provided and connecting the Stages in
	 * sequence.
	 * 
	 * @param namespace
	 * @param definition
	 *          an Object defining all of the configuration necessary to construct
	 *          and run the Dataflow
	 * @param decorators
	 * @param inputChains
	 *          the chains to attach to any injected data
	 * @param outputChains
	 *          the chains to attach to any output data
	 * @param systemOptions
	 * @param eventDispatcher
	 * @return an initialized Dataflow
	 * @throws ValidationException
	 */
	public Dataflow createDataflow(Namespace namespace,
			DataflowVersionDefinition definition,
			List<DataflowDecorator> decorators,
			List<Channel> inputChains,
			List<Channel> outputChains, 
			Map<String, String> systemOptions, 
			EventDispatcher eventDispatcher)
            throws ValidationException;
	
	/**
     * Creates a Dataflow that is custom to the runtime environment by
     * instantiating the StageRunners for the supplied StageDefinitions, creating
     * chains in between the names provided and connecting the Stages in
     * sequence.
     * 
     * @param dataflowId 
     * @param processId
     * @param dataflowName
     * @param inputChains
     * @param outputChains
     * @param user
     * @param systemOptions
     * @param eventDispatcher
     * @throws ValidationException
     */
	public Dataflow createDataflow(String dataflowId, 
			String processId,
			String dataflowName,
			List<Channel> inputChains,
			List<Channel> outputChains, 
			String user, 
			Map<String, String> systemOptions, 
			EventDispatcher eventDispatcher)
            throws ValidationException;
	
	/**
	 * @param processId
	 * @param definition
	 * @param decorators
	 * @param dispatcher
	 * @throws ValidationException
	 */
	public Dataflow createDataflow(String processId, DataflowVersionDefinition definition, List<DataflowDecorator> decorators, EventDispatcher dispatcher)
            throws ValidationException;
	
	/**
	 * The number of threads which are executing tasks.
	 * @return The number of threads
	 */
	public int getActiveCount();  
	
	/**
	 * Obtain the core number of threads in the thread pool.
	 * @return The core number of threads.
	 */
	public int getCorePoolSize(); 
	
	/**
	 * Obtain the time a thread without a task is kept alive.
	 * @return The keep-alive time.
	 */
	public long getKeepAliveTime(); 
	
	/**
	 * Get the largest size of the pool
	 * @return The size of the pool.
	 */
	public int getLargestPoolSize();
	
	/**
	 * Get the maximum number of threads in the pool.
	 * @return Maximum number of threads.
	 */
	public int getMaximumPoolSize();
	
	/**
	 * The number of threads currently in the pool.
	 * @return The number of threads in the pool.
	 */
	public int getPoolSize(); 
	
	/**
	 * Total number of completed tasks.
	 * @return Total number of completed tasks.
	 */
	public long getCompletedTaskCount();
	
	/**
	 * Total number of tasks.
	 * @return Total number of tasks.
	 */
	public long getTaskCount();
	
}
