/*
 * Wires a ResourceBundleListener into a dataflow process so that bundles announced during the run
 * are gathered and then registered once the dataflow completes.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.resource;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.core.job.resource.RegisterResourceBundleEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

public class ResourceBundleDecorator implements DataflowDecorator {

    private String jobId;
    private JobTransactionProvider jobTransactionProvider;

    public ResourceBundleDecorator(String jobId, JobTransactionProvider jobTransactionProvider) {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
    }

    @Override
    public void decorate(DataflowProcess dataflowProcess) throws Exception {
        // A single listener instance is registered for both event types because it collects
        // bundles from the register events and needs that same set when the completion event
        // arrives. Separate instances would register an empty set.
        ResourceBundleListener bundleListener = new ResourceBundleListener(jobId, jobTransactionProvider);
        dataflowProcess.registerListener(bundleListener, RegisterResourceBundleEvent.class);
        dataflowProcess.registerListener(bundleListener, DataflowCompletedEvent.class);

    }



}
