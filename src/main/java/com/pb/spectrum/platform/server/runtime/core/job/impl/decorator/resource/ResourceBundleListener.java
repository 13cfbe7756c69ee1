/*
 * Collects the resource bundles announced while a dataflow runs and registers them with the job
 * transaction provider in one call once the run completes successfully. Bundles accumulate in a
 * synchronized, insertion-ordered set, so adds from several threads are serialized and a bundle
 * equal to one already held is kept only once.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.resource;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.core.job.resource.RegisterResourceBundleEvent;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ResourceBundleListener implements EventListener {

    private static Log log = LogFactory.getLog(ResourceBundleListener.class);

    private Set<ResourceBundle> bundles;
    private String jobId;
    private JobTransactionProvider jobTransactionProvider;

    ResourceBundleListener(String jobId, JobTransactionProvider jobTransactionProvider) {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
        // The LinkedHashSet keeps bundles in the order they were announced, and the synchronized
        // wrapper serializes add calls arriving from different stages.
        this.bundles = Collections.synchronizedSet(new LinkedHashSet<ResourceBundle>());
    }

    /**
     * Returns the live set the listener fills, not a copy.
     */
    Set<ResourceBundle> getBundles() {
        return bundles;
    }

    public void handleEvent(Event event) {
        if (event instanceof RegisterResourceBundleEvent) {
            bundles.add(((RegisterResourceBundleEvent) event).getBundle());
        } else if (event instanceof DataflowCompletedEvent) {
            DataflowCompletedEvent dce = (DataflowCompletedEvent) event;
            // Any state other than SUCCEEDED skips registration entirely, so the bundles collected
            // from a failed run are never passed to the provider.
            if (DataflowProcessState.SUCCEEDED == dce.getDataflowProcess().getState()) { // only register if there were no failures in the dataflow
                try {
                    this.jobTransactionProvider.registerResourceBundles(jobId, this.bundles);
                } catch (JobTransactionException e) {
                    if(log.isDebugEnabled())log.debug("Error registering Resource Bundles for job " + jobId, e);
                    // The exception is wrapped as a runtime exception because handleEvent cannot
                    // declare checked exceptions. The cause is logged only when debug logging is
                    // enabled.
                    throw new SpectrumRuntimeException(e);
                }
            }
        }
    }

  
}
