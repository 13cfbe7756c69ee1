/*
 * Attaches a listener to a dataflow process so that each ReportGeneratedEvent raised during the
 * run reaches a JobReportGeneratedListener built from this job's id, number and transaction
 * provider. The decorator only holds those values. Every decorate call registers a fresh listener,
 * so each process gets its own.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.report;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGeneratedEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

public class ReportEventDataflowDecorator implements DataflowDecorator {
    
    private String jobId;
    private JobTransactionProvider jobTransactionProvider;
    private String jobNumber;
    
    /**
     * The two-argument form leaves jobNumber null, and that null is passed unchanged to every
     * listener created in decorate.
     */
    public ReportEventDataflowDecorator(String jobId, JobTransactionProvider jobTransactionProvider) {
        this(jobId,jobTransactionProvider,null);
        
    }
    public ReportEventDataflowDecorator(String jobId, JobTransactionProvider jobTransactionProvider, String jobNumber) {
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
        this.jobNumber = jobNumber;
    }

   
    @Override
    public void decorate(DataflowProcess dataflowProcess) {
        
        JobReportGeneratedListener rptGenListener = new JobReportGeneratedListener(jobTransactionProvider, jobId, jobNumber);
        dataflowProcess.registerListener(rptGenListener, ReportGeneratedEvent.class);

    }

}
