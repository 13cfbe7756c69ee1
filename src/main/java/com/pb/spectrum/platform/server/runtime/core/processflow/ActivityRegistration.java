/*
 * A mutable pair linking an activity's metadata to the ActivityTemplateFactory that builds its
 * templates; ProcessFlowRuntimeManager registers and looks up these objects.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow;

import com.g1.dcg.activity.ActivityTemplateFactory;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;

public class ActivityRegistration {
    private ActivityMetadata metadata;
    private ActivityTemplateFactory factory;

    public ActivityMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ActivityMetadata metadata) {
        this.metadata = metadata;
    }

    public ActivityTemplateFactory getFactory() {
        return factory;
    }

    public void setFactory(ActivityTemplateFactory factory) {
        this.factory = factory;
    }
}
