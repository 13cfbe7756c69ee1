/*
 * Lets task subtypes such as JobTask add their own state while the core task properties are read
 * and written on a wrapped GeneralTask. Every overridden getter and setter forwards straight to
 * the task field, so id, name, runnable and condition types, schedule XML and run dates all live
 * on the wrapped object. Members not overridden here, such as the post task and post schedule that
 * GeneralTaskRunner reads, use the inherited GeneralTask behaviour on the decorator itself rather
 * than on the wrapped task.
 */
package com.pb.spectrum.platform.server.runtime.core.task.impl;

import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

import java.util.Date;

/**
 * The base decorator for individual task implementations.
 * 
 *
 */
public class GeneralTaskDecorator extends GeneralTask {

    /**
     * The delegating task.
     */
    protected GeneralTask task;
    
    /**
     * Must run before any other method, unless a subclass assigns task directly as JobTask does.
     * Every forwarding call dereferences task and throws NullPointerException while it is null.
     */
    public void init(GeneralTask task) {
    	this.task = task;
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getId()
     */
    @Override
    public String getId() {
        // Reads through to the wrapped task, so two decorators around the same task always report
        // the same id.
        return task.getId();
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setId(java.lang.String)
     */
    @Override
    public void setId(String id) {
    	// The decorator keeps no value of its own, so a change here is visible to anyone holding
    	// the wrapped task.
    	task.setId(id);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getName()
     */
    @Override
    public String getName() {
        return task.getName();
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setName(java.lang.String)
     */
    @Override
    public void setName(String id) {
        // JobRunner splits this forwarded name on the pipe character to get the name it audits.
        task.setName(id);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setUsername(java.lang.String)
     */
    @Override
    public void setUsername(String username) {
    	task.setUsername(username);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getUsername()
     */
    @Override
    public String getUsername() {
        return task.getUsername();
    }
    
    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getRunnableXml()
     */
    @Override
    public String getRunnableXml() {
        return task.getRunnableXml();
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setRunnableXml(java.lang.String)
     */
    @Override
    public void setRunnableXml(String xml) {
    	task.setRunnableXml(xml);
    }

    @Override
	public boolean isEnabled() {
		// Enabled state is held only on the wrapped task, so disabling the wrapped task also
		// disables this decorator.
		return task.isEnabled();
	}

	/**
	 * {@inheritDoc}
	 * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean isEnabled) {
		task.setEnabled(isEnabled);
	}

	/*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getRunnableType()
     */
    @Override
    public RunnableType getRunnableType() {
        return task.getRunnableType();
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setRunnableType(com.pb.spectrum.platform.server.config.api.task.GeneralTask.RunnableType)
     */
    @Override
    public void setRunnableType(RunnableType runnableType) {
    	// JobTask's constructor calls this with JOB, which changes the runnable type on the
    	// wrapped task, not only on the decorator.
    	task.setRunnableType(runnableType);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setRunnableIntType(int)
     */
    @Override
    public void setRunnableIntType(int runnableType) {
    	// The int and enum forms of the runnable type both forward, so any conversion between them
    	// is done by the wrapped task.
    	task.setRunnableIntType(runnableType);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getRunnableIntType()
     */
    @Override
    public int getRunnableIntType() {
        return task.getRunnableIntType();
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getConditionType()
     */
    @Override
    public ConditionType getConditionType() {
        return task.getConditionType();
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setConditionType(com.pb.spectrum.platform.server.config.api.task.GeneralTask.ConditionType)
     */
    @Override
    public void setConditionType(ConditionType conditionType) {
    	task.setConditionType(conditionType);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setConditionIntType(int)
     */
    @Override
    public void setConditionIntType(int conditionType) {
    	task.setConditionIntType(conditionType);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getConditionIntType()
     */
    @Override
    public int getConditionIntType() {
        return task.getConditionIntType();
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getScheduleXml()
     */
    @Override
    public String getScheduleXml() {
        return task.getScheduleXml();
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setScheduleXml(java.lang.String)
     */
    @Override
    public void setScheduleXml(String xml) {
    	task.setScheduleXml(xml);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setLastRun(java.util.Date)
     */
    @Override
    public void setLastRun(Date lastRun) {
    	task.setLastRun(lastRun);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getLastRun()
     */
    @Override
    public Date getLastRun() {
        // Run dates are read and written on the wrapped task, so a scheduler updating either
        // object sees the same dates.
        return task.getLastRun();
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#setNextRun(java.util.Date)
     */
    @Override
    public void setNextRun(Date nextRun) {
    	task.setNextRun(nextRun);
    }

    /*
     * (non-Javadoc)
     * @see com.pb.spectrum.platform.server.config.api.task.GeneralTask#getNextRun()
     */
    @Override
    public Date getNextRun() {
        return task.getNextRun();
    }

    @Override
    public String toString() {
        // Prints the wrapped task, so log lines cannot tell a decorator from the task it wraps.
        return task.toString();
    }
}
