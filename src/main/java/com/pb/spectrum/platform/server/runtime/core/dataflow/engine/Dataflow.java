/*
 * Contract for one executable graph of StageRunners, each looked up by key and linked through
 * named Channels. It spans the lifecycle steps (initialize, run with or without stage option
 * overrides, hasReports and runReports, cleanup and abort) along with a run mode and a remote
 * flag. A string context map travels with the flow. Failures are reported per stage, or per stage
 * and record, through exceptionThrown. File resources and statistics are gathered on the flow, and
 * a parent link lets a microflow reach the flow that submitted it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Handles the execution and management of connecting StageRunners
 * 
 * 
 */
public interface Dataflow {
	
	/**
	 * Sets the run mode to use for the dataflow
	 * @param runMode
	 */
	void setRunMode(RunMode runMode);
	
	/**
	 * Set a context value for the specified key, returning the previous value
	 * 
	 * @param key
	 * @param value
	 * @return the previous value
	 */
	String setContextValue(String key, String value);

	/**
	 * @return the unique id of the Dataflow
	 */
	String getId();


	 /**
     * Visit the Dataflow
     * @param visitors
     */
    void visit(List<StageContextVisitor> visitors) throws Exception;

	/**
	 * Visit the Dataflow
	 * @param visitor
	 */
    void visit(StageContextVisitor visitor) throws Exception;
	
	/**
	 * Initialize the dataflow
	 */
	void initialize();

	/**
	 * Clean up the dataflow
	 */
	void cleanup();

	/**
	 * @param stageOptionOverrides
	 */
	void run(Map<String, String> stageOptionOverrides);

	/**
	 * Determines if the Dataflow has any associated reports to generate
	 * @return
	 */
	boolean hasReports();

	/**
	 * Run the report for the Dataflow
	 * @throws Exception
	 */
	void runReports() throws Exception;

	/**
	 * Aborts the execution of the Dataflow
	 */
	boolean abort() throws Exception;

	/**
	 * @param batchMode
	 *          the batchMode to set
	 */
	void setRemote(boolean batchMode);

  /**
	 * @param key
	 */
	StageRunner getStage(String key);

	/**
	 * Returns all stage runners at once; getStage returns a single runner by its key.
	 */
	Collection<StageRunner> getStages();

	/**
	 * @param name
	 */
	Channel getChannel(String name);

	/**
	 * The run overload without overrides; the other run accepts a map of stage option overrides.
	 */
	void run();

	/**
	 * @param resource
	 */
	void addFileResource(FileResource resource);

	/**
	 * @return the fileResource
	 */
	Collection<FileResource> getFileResources();

	/**
	 * @param stage
	 * @param e
	 */
	void exceptionThrown(String stage, Throwable e);

	/**
	 * @param id
	 * @param data
	 * @param e
	 */
	void exceptionThrown(String id, DataMap data, Throwable e);

	/**
	 * Report settings for the flow, read alongside hasReports and runReports.
	 */
	ReportConfiguration getReportConfiguration();
	
	/**
	 * Retrieve a context value for the specified key.
	 * 
	 * @param key
	 * @return The value for the key.
	 */
	String getContextValue(String key);
	
	/**
	 * Retrieve all of the context values. 
	 * 
	 * @return The values for context.
	 */
	Map<String, Object> getContextValues();
	
	/**
	 * Get the stage related statistics.
	 * @return
	 */
	public DataflowStatistics getStatistics();

	/**
	 * Reads the mode stored through setRunMode.
	 */
	public RunMode getRunMode();

    /**
     * The parent dataflow which submitted this dataflow. Typically this is only set
     * for microflows, and returns null for main flows.
     * @return
     */
	public Dataflow getParent();

	
	
	   /**
     *
     * @param parent
     */
    public void setParent(Dataflow parent);

    	public void checkIfHanging();

}
