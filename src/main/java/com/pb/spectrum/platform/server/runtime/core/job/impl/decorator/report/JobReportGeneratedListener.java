/*
 * handleEvent gets every event published to this listener but acts only on ReportGeneratedEvent,
 * adding its registration to the job whose id the constructor fixed. The job number is used only
 * in the error text.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGeneratedEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

/** Stores each report a job's run generates with that job's history entry. */
public class JobReportGeneratedListener implements EventListener {
    private final JobTransactionProvider jobTransactionProvider;
    private final String jobId;
    private final String jobNumber;

    public JobReportGeneratedListener(JobTransactionProvider jobTransactionProvider, String jobId, String jobNumber) {
        this.jobTransactionProvider = jobTransactionProvider;
        this.jobId = jobId;
        this.jobNumber = jobNumber;
    }

    public void handleEvent(Event event) {
        if (event instanceof ReportGeneratedEvent) {
            ReportRegistration registration = ((ReportGeneratedEvent) event).getRegistration();
            try {
                jobTransactionProvider.addReport(jobId, registration);
            } catch (JobTransactionException e) {
                // The checked exception is wrapped because handleEvent declares none. The message
                // names the job by number, or by id when the number is null; for example,
                // jobNumber null and jobId J7 gives "of job J7".
                throw new SpectrumRuntimeException("Could not store report " + registration.getName() + " of job "
                        + (jobNumber != null ? jobNumber : jobId), e);
            }
        }
    }
}
