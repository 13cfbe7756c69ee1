package com.pb.spectrum.platform.server.runtime.api.processflow;

import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;

import java.util.Collection;

/** Runs process flows and lists the activities they can use. */
public interface ProcessFlowRuntimeProvider {
    ProcessFlowSubmitInfo submitProcessFlow(String processId, ProcessflowSettings processflowSettings) throws ValidationException;

    ProcessFlowSubmitInfo submitProcessFlowDefinition(ProcessFlowVersionDefinition definition) throws ValidationException;

    /** Waits until the run ends (true) or the timeout passes (false); a timeout of 0 waits for ever. */
    boolean waitForProcessFlow(String id, long pollInterval, long timeoutInMillis) throws ValidationException;

    /** running, succeeded, failed or cancelled. */
    String getState(String processId);

    Collection<FileResource> getClientFiles(String processId);

    ActivityMetadata getActivity(String name, String type);

    Collection<ActivityMetadata> listAllActivities();
}
