package com.pb.spectrum.platform.server.runtime.core.job.resource;

import com.pb.spectrum.platform.server.common.eventing.SynchEvent;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;

/** Announces a resource bundle a stage of a running job has created. */
public class RegisterResourceBundleEvent extends SynchEvent {
    private final ResourceBundle bundle;

    public RegisterResourceBundleEvent(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }
}
