/*
 * Scheduled task runner that submits a named process flow to the process flow runtime provider and
 * then waits on the returned flow id. setTask wraps any plain task in a ProcessFlowTask so the
 * flow name is parsed from its runnable XML, and runTask derives an audit name before calling
 * submitProcessFlow. Errors anywhere in the run are logged and collected in the inherited
 * exceptions list rather than thrown.
 */
package com.pb.spectrum.platform.server.runtime.core.task.processflow;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessFlowRunner extends GeneralTaskRunner {
	private static final String OBJECT_TYPE = "Task";
    private static final Log log = LogFactory.getLog(ProcessFlowRunner.class);
    private ProcessFlowRuntimeProvider processFlowRuntimeProvider;
    private ProcessFlowTask processFlowTask;

    public void setProcessFlowRuntimeProvider(
            ProcessFlowRuntimeProvider processFlowRuntimeProvider) {
        this.processFlowRuntimeProvider = processFlowRuntimeProvider;
    }

    @Override
    public void setTask(GeneralTask task) throws TaskConfigurationException {
        // Reusing an existing ProcessFlowTask avoids parsing its XML again. Wrapping a plain task
        // can throw TaskConfigurationException if its XML fails validation.
        if (task instanceof ProcessFlowTask) {
            this.processFlowTask = (ProcessFlowTask) task;
        } else {
            this.processFlowTask = new ProcessFlowTask(task);
        }
    }

    @Override
    public GeneralTask getTask() {
        return processFlowTask;
    }

    @Override
    public void runTask() {
        try {
            String schedulerName = processFlowTask.getName();

            // Keeps the text before the first '|', so 'Nightly|pf1' gives 'Nightly'. A null name,
            // or one made only of '|' characters, which splits to an empty array, falls back to
            // the process flow name.
            if (schedulerName != null && schedulerName.split("\\|").length>0) {
                schedulerName = schedulerName.split("\\|")[0];
            } else {
                schedulerName = processFlowTask.getProcessFlowName();
            }

            if (log.isDebugEnabled()) {
                log.debug("Running task " + processFlowTask.getName());
            }

            // The derived name is used only as the audit object id; the flow itself is chosen by
            // the task's process flow name.
            submitProcessFlow(schedulerName);
        } catch (Exception ex) {
            log.error("Error running process flow.", ex);
            exceptions.add(ex);
        }
    }

    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Execute", exceptionConvertsToError = true,
    		objectId = "#name", objectType = OBJECT_TYPE)
    private void submitProcessFlow(String name) throws ValidationException {
        String processFlowName = processFlowTask.getProcessFlowName();
        ProcessflowSettings settings = new ProcessflowSettings();
        // Submitted with default settings; the id from the submit info is what the wait call
        // tracks.
        ProcessFlowSubmitInfo info =
                processFlowRuntimeProvider.submitProcessFlow(processFlowName, settings);
        String processFlowId = info.getPflowId();
        processFlowRuntimeProvider.waitForProcessFlow(processFlowId, 10000L, 0L);
    }

    @Override
    public GeneralTaskRunner prototype() {
        ProcessFlowRunner runner = new ProcessFlowRunner();
        runner.setSchedulerManager(this.schedulerManager);

        runner.setProcessFlowRuntimeProvider(this.processFlowRuntimeProvider);

        return runner;
    }
}
