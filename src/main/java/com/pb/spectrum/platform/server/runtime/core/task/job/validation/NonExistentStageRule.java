/*
 * Validation rule that reports each stage-location override in a job's options whose stage name
 * does not appear among the stream locations the job runtime provider lists for that job's name.
 * The provider is injected through a setter and must be set before validate is called. Each
 * unknown name becomes one Stage error keyed by that name, and a job with no options gives empty
 * results.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.core.task.job.JobTask;

import java.util.List;
import java.util.Set;

public class NonExistentStageRule implements ValidationRule {

	private JobRuntimeProvider jobRuntimeProvider ;

	public void setJobRuntimeProvider(JobRuntimeProvider jobRuntimeProvider) {
		this.jobRuntimeProvider = jobRuntimeProvider;
	}

	@Override
	public ValidationResults validate(Object value) {
		assert ( value instanceof JobTask );
		ValidationResults results = new ValidationResults();

		JobTask jobTask = (JobTask) value;
		JobOptions jobOptions = jobTask.getJobOptions();
		if(jobOptions==null)
			return results;

		Set<String> stageLocationOverrides = jobOptions.getLocationNames();
		// Fetched once per validation and scanned in full for every override. For example,
		// overrides {Reader, Writer2} checked against streams named Reader and Writer report only
		// Writer2.
		List<StageStreamLocation> validStageLocations = jobRuntimeProvider.getJobStreams(jobTask.getJobName());

		for(String stageOverride: stageLocationOverrides){
			boolean stageFound=false;
			for(StageStreamLocation validLocation: validStageLocations){
				if(validLocation.getStageName().equals(stageOverride)){
					stageFound=true;
					break;
				}
			}

			if(!stageFound){
				results.addError(ValidationErrorType.Stage, stageOverride, "Invalid stage name specified - '"+stageOverride+"'.");
			}
		}

		return results;
	}
}
