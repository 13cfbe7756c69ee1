package com.pb.spectrum.platform.server.runtime.api.processflow;

import com.pb.spectrum.platform.server.runtime.api.job.FileResource;

import java.util.Collection;

/** The state of running and finished process flows. */
public interface ProcessFlowStatusRuntimeProvider {
    String getState(String processId);

    /** The client files queued for the run since the last call. */
    Collection<FileResource> getClientFiles(String processId);
}
