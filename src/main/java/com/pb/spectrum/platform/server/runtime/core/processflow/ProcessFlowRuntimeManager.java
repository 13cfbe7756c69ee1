package com.pb.spectrum.platform.server.runtime.core.processflow;

import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimePublisher;

/**
 * Runtime process flow management
 */
public interface ProcessFlowRuntimeManager extends ProcessFlowRuntimeProvider, ProcessFlowRuntimePublisher {

    /**
     * Gets the activity registration matching the given moduleId and type
     * @param moduleId The activity's id
     * @param type The activity's type
     * @return ActivityRegistration
     */
    public ActivityRegistration getRegistration(String moduleId, String type);

    /**
     * Registers the given ActivityRegistration
     * @param registration ActivityRegistration to register
     * @param overwrite whether or not to overwrite the activity if it exists.
     */
    public void register(ActivityRegistration registration, boolean overwrite);

    /**
     * Unregisters the given activity.
     * @param moduleId The activity's id.
     * @param type The activity's type
     * @param force Whether to unregister even if activities of this type are already scheduled in a process flow
     */
    public void unregister(String moduleId, String type, boolean force);

    /**
     * Cleans all resources assigned to the activities and/or the registration itself.
     */
    public void cleanup();
}
