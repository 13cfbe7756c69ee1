package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;

/**
 * Used by Dataflow to create ReportRunners.
 */
public interface ReportRunnerFactory
{
    /**
     * Creates an empty ReportRunner
     *
     * @param dataflowReportDefinition
     *                  a dataflow report definition
     * @param dataflow
     *                  the Dataflow execution to be passed to the report runner
     * @param eventDispatcher
     *                  the ReportGeneratedEvent resulting from report generation will be posted to the eventing subsystem
     *                  by the runner
     *
     * @return an empty runner that can be submitted to Dataflow for concurrent execution
     */
    ReportRunner createReportRunner(DataflowReportDefinition dataflowReportDefinition, Dataflow dataflow, EventDispatcher eventDispatcher);
}
