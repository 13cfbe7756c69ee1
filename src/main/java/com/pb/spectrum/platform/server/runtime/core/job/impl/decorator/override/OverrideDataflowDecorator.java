/*
 * Applies per-job stream location overrides by adding two post-build visitors to the dataflow
 * process: one replaces a stage's data URL and one sets its schema override URL. With no job
 * options nothing is registered.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.override;

import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

public class OverrideDataflowDecorator implements DataflowDecorator
{

    private JobOptions jobOptions;
	
    public OverrideDataflowDecorator(JobOptions jobOptions)
    {
        this.jobOptions = jobOptions;
    }

    @Override
    public void decorate(DataflowProcess dataflowProcess) throws Exception
    {
    	
        if (jobOptions != null) {
            final StreamLocationOverrideVisitor streamLocationOverrideVisitor = new StreamLocationOverrideVisitor(jobOptions);
            // Each visitor reads a different JobOptions lookup, getLocation for the data URL and
            // getLocationSchema for the schema.
            dataflowProcess.addPostBuildVisitor(streamLocationOverrideVisitor);
            final StreamLocationSchemaOverrideVisitor streamLocationSchemaOverrideVisitor = new StreamLocationSchemaOverrideVisitor(jobOptions);
            dataflowProcess.addPostBuildVisitor(streamLocationSchemaOverrideVisitor);
        }
    }
}
