/*
 * Holds the settings of one file-monitor condition: which files to watch and how to combine them,
 * the sub-task to launch, and what to do with the triggering files afterwards. It is a plain bean
 * with no logic or validation, and every setter accepts any value, null included. SubTaskFactory
 * reads the sub-task XML and runnable type once, when it is built. It reads the post action and
 * its path again on every create() call.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.runtime.core.task.file.FileAction;

import java.util.List;

/**
 * A file trigger that initiates a sub-task process when conditions are met.
 * 
 */
public class HotFileCondition{
    
	/** Name for this configuration.*/
	private String 						configName;
    
	/** Optional location for relative file paths in fileSettings. */
	private String 						workingPath;
	
	/** Files to monitor for changes. */
	private List<HotFileConditionFileSetting> fileSettings;

	/** Field used to determine whether to use AND logic or OR logic
	 * when multiple file settings are provided. */
	private String 						logicOperator;

	/** Xml for sub-task to run when condition is satisfied. */
    private String 						subTaskXml;
    
    /** Runnable type of sub-task.  (will be converted to task)**/
    private GeneralTask.RunnableType	subTaskRunnableType;
    
    /** Action to take on triggered source file.*/
    private FileAction 					postAction;
     
    /** Path to place triggered source file if the action is move.*/
    private String   					postActionPath;
    
	/**
	 * @return the configName
	 */
	public String getConfigName() {
		return configName;
	}

	/**
	 * @param configName the configName to set
	 */
	public void setConfigName(String configName) {
		this.configName = configName;
	}

	/**
	 * @return the subTaskXml
	 */
	public String getSubTaskXml() {
		return subTaskXml;
	}

	/**
	 * @param subTaskXml the subTaskXml to set
	 */
	public void setSubTaskXml(String subTaskXml) {
		this.subTaskXml = subTaskXml;
	}

	/**
	 * @return the subTaskRunnableType
	 */
	public GeneralTask.RunnableType getSubTaskRunnableType() {
		return subTaskRunnableType;
	}

	/**
	 * @param subTaskRunnableType the subTaskRunnableType to set
	 */
	public void setSubTaskRunnableType(GeneralTask.RunnableType subTaskRunnableType) {
		this.subTaskRunnableType = subTaskRunnableType;
	}

	/**
	 * @return the workingPath
	 */
	public String getWorkingPath() {
		return workingPath;
	}

	/**
	 * @param workingPath the workingPath to set
	 */
	public void setWorkingPath(String workingPath) {
		this.workingPath = workingPath;
	}

	/**
	 * @return the postAction
	 */
	public FileAction getPostAction() {
		return postAction;
	}

	/**
	 * @param postAction the postAction to set
	 */
	public void setPostAction(FileAction postAction) {
		// A value of FileAction.NONE makes SubTaskFactory create no post-action task at all, so
		// nothing is scheduled after the sub-task runs.
		this.postAction = postAction;
	}

	/**
	 * @return the postActionPath
	 */
	public String getPostActionPath() {
		return postActionPath;
	}

	/**
	 * 
	 * @return the logic operator.
	 */
	public String getLogicOperator() {
		return logicOperator;
	}

	/**
	 * 
	 * @param logicOperator the logic operator to set.
	 */
	public void setLogicOperator(String logicOperator) {
		this.logicOperator = logicOperator;
	}
	

	/**
	 * @param postActionPath the postActionPath to set
	 */
	public void setPostActionPath(String postActionPath) {
		// Passed unchanged to the FileTask built by SubTaskFactory whenever the post action is not
		// NONE.
		this.postActionPath = postActionPath;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this condition.
	 */
	public List<HotFileConditionFileSetting> getFileSettings() {
		return fileSettings;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later edits to that list are seen
	 * here.
	 */
	public void setFileSettings(List<HotFileConditionFileSetting> fileSettings) {
		this.fileSettings = fileSettings;
	}

}
