/*
 * Builds the Quartz JobDetail for a task. The task object is stored in the job data map under
 * "task", and the job identity comes from KeyFactory, so a given task id always maps to the same
 * job key. Quartz later instantiates QuartzJob for this detail through JobFactoryImpl.
 */
package com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.impl;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.runtime.core.scheduling.quartz.JobDetailFactory;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;

/**
 * This class represents an implementation for a Quartz JobDetailFactory
 *
 */
public class JobDetailFactoryImpl implements JobDetailFactory {

	private KeyFactory keyFactory = new KeyFactory();
	/**
	 * Creates a Quartz JobDetail containing pertinent Job info
	 * 
	 * @param task
	 * @return JobDetail
	 * @throws ScheduleException
	 */
	@Override
	public JobDetail create(GeneralTask task) throws ScheduleException {
		// A null task is rejected here; a task with a null id fails later, in createJobKey, with a
		// ScheduleException.
		if (task == null) {
			throw new IllegalArgumentException("Task cannot be null");
		}
		JobDataMap map = createJobDataMap(task);
		JobKey jobKey = keyFactory.createJobKey(task);
		//use jobBuilder to build jobDetail
		JobDetail job = JobBuilder.newJob(QuartzJob.class)
				.withIdentity(jobKey)
				.usingJobData(map)
				.build();

		return job;
	}

	/**
	 * Returns a JobDataMap containing task data, which is given to Quartz Job
	 * when it is run
	 */
	private JobDataMap createJobDataMap(GeneralTask task) {
		JobDataMap map = new JobDataMap();
		// The key "task" must match what JobFactoryImpl and QuartzJob read back from the map.
		map.put("task", task);
		return map;
	}
}
