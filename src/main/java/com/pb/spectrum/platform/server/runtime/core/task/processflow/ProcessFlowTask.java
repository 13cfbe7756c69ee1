/*
 * Task decorator that wraps a general task and parses its runnable XML once, in the constructor,
 * to get the process flow name. It marks the task as a PROCESS runnable. The name is null when the
 * XML is empty or names no flow, and invalid XML makes construction throw.
 */
package com.pb.spectrum.platform.server.runtime.core.task.processflow;

import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskDecorator;

import java.util.Map;

public class ProcessFlowTask extends GeneralTaskDecorator {
    
    private String processFlowName;

    public ProcessFlowTask(GeneralTask task) throws TaskConfigurationException {
        this.task = task;
        Map<String, Object> taskInfo = new ProcessFlowUnmarshaller().unmarshall(this.task.getRunnableXml());
        processFlowName = (String) taskInfo.get(ProcessFlowUnmarshaller.PROCESSFLOW_NAME);
        setRunnableType(GeneralTask.RunnableType.PROCESS);
    }

    public String getProcessFlowName() {
        return processFlowName;
    }
    
}
