/*
 * Validation rule that requires every stage location override in a job's options to carry a URL
 * beginning with a file or esfile scheme. It adds one Stage error for each stage that fails, and a
 * job without options passes with empty results.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.StreamLocation;
import com.pb.spectrum.platform.server.runtime.core.task.job.JobTask;

import java.util.Set;

public class NotFileProtocolRule implements ValidationRule {


    @Override
    public ValidationResults validate(Object value) {
        assert ( value instanceof JobTask );
        ValidationResults results = new ValidationResults();

        JobTask jobTask = (JobTask) value;
        JobOptions jobOptions = jobTask.getJobOptions();
        if(jobOptions==null)
            return results;

        Set<String> stages = jobOptions.getLocationNames();
        for(String stage: stages){
            StreamLocation location = jobOptions.getLocation(stage);
            String url = location==null ? null : location.getUrl();
            // The URL is trimmed and lower-cased before the prefix test, so ' FILE:/data/in.csv'
            // passes. A missing location or a null URL falls through to the error.
            if(url!=null)
                url = url.trim().toLowerCase();

            if(url!=null  && (url.startsWith("esfile") || url.startsWith("file")))
                continue;
            results.addError(ValidationErrorType.Stage, stage, "Invalid file protocol specified for stage '"+stage+"'.");
        }

        return results;
    }

}
