/*
 * A Quartz SchedulerFactory that delegates to an injected StdSchedulerFactory after loading it
 * with properties built from QuartzConfiguration. Both setters, and then initialize, must run
 * before getScheduler is called. Otherwise StdSchedulerFactory falls back to its own default
 * configuration the first time it is asked for a scheduler. Every lookup goes to the same
 * StdSchedulerFactory, so schedulers it created can be found by name and listed here.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.impl;

import com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.config.impl.QuartzConfiguration;

import java.util.Collection;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

/**
 * This class represents an implementation of a Spectrum Scheduler Factory
 */
public class SpectrumSchedulerFactory implements SchedulerFactory
{
	private static final Log log = LogFactory.getLog(SpectrumSchedulerFactory.class);

	private QuartzConfiguration quartzConfiguration;

	private StdSchedulerFactory schedulerFactory;
    
	/**
	 * Sets the properties for scheduler 
	 * 
	 * @param quartzConfiguration {@link QuartzConfiguration}
	 */
	public void setQuartzConfiguration(QuartzConfiguration quartzConfiguration)
	{
		this.quartzConfiguration = quartzConfiguration;
	}
	
	/**
	 * Set up factory used to create schedulers (also used for serving schedulers up by name)
	 * 
	 * @param schedulerFactory {@link StdSchedulerFactory}
	 */
	public void setSchedulerFactory(StdSchedulerFactory schedulerFactory)
	{
		this.schedulerFactory = schedulerFactory;
	}
	
	
	/**
	 * Performs initialization of factory and underlying components that the factory depends on
	 * @throws SchedulerException
	 */
	public void initialize() throws SchedulerException{
		
		if (log.isDebugEnabled()){
			// The full configuration is logged only at debug level.
			log.debug(quartzConfiguration.toString());
		}
		
		Properties configProps = quartzConfiguration.toProperties();
		// The first getScheduler call creates the scheduler from whatever properties
		// StdSchedulerFactory holds at that moment, so this call must come before it.
		schedulerFactory.initialize(configProps);
	}

	/**
	 * Retrieves a Scheduler based on properties loaded via quartz configuration for this factory
	 * 
	 * @return Scheduler 			{@link Scheduler}
	 * @throws SchedulerException 	{@link SchedulerException}
	 */
	@Override
	public Scheduler getScheduler() throws SchedulerException
	{
		// Once the configured scheduler exists, StdSchedulerFactory returns that same instance on
		// later calls rather than building a new one.
		return schedulerFactory.getScheduler();
	}

	/**
	 * Serves up an existing scheduler by name
	 * 
	 * @param name					Name of the scheduler to retrieve
	 * @return						Scheduler instance
	 * @throws SchedulerException 	{@link SchedulerException}
	 * 
	 */
	@Override
	public Scheduler getScheduler(String name) throws SchedulerException
	{
		// Looks the name up among schedulers already created; Quartz returns null when no
		// scheduler has that name.
		return schedulerFactory.getScheduler(name);
	}

	/**
	 * Retrieve all schedulers managed by this factory
	 * 
	 * @return						Collection of schedulers managed by this factory
	 * @throws SchedulerException 	{@link SchedulerException}
	 * 
	 */
	@Override
	public Collection<Scheduler> getAllSchedulers() throws SchedulerException
	{
		return schedulerFactory.getAllSchedulers();
	}	
}
