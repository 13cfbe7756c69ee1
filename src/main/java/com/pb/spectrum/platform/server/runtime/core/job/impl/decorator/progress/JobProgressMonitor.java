/*
 * Collects record counts from port proxies and writes them, along with job status, through the job
 * transaction provider. Once started it runs on the executor, summing and posting the counters
 * every five seconds until cancelled. It also reacts to state change events: progress is flushed
 * for nested processes and status is written for the top-level process. A terminal top-level state
 * triggers a final flush, a status update, cancellation of the polling task and an audit entry.
 * start must run before stop, which uses the future that start stores.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.StateChangeEvent;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobProgressMonitor implements Callable, EventListener
{
    private static final Logger logger = LoggerFactory.getLogger(JobProgressMonitor.class);

    /**
     * Polling interval in milliseconds.
     */
    public static final int UPDATE_SLEEP = 5000;

    private String jobId;
    private JobTransactionProvider jobTransactionProvider;
    private ExecutorService executorService;
    private AuditLogger auditLogger;

    private Collection<JobProgressListener> jobProgressListeners;
    private Future<JobProgressMonitor> future;

    public JobProgressMonitor(String jobId, JobTransactionProvider jobTransactionProvider,
                              ExecutorService executorService, AuditLogger auditLogger)
    {
        this.jobProgressListeners = new ArrayList<JobProgressListener>();
        this.jobId = jobId;
        this.jobTransactionProvider = jobTransactionProvider;
        this.executorService = executorService;
        this.auditLogger = auditLogger;
    }

    public void add(JobProgressListener jobProgressListener)
    {
        jobProgressListeners.add(jobProgressListener);
    }

    public void start()
    {
        future = executorService.submit(this);
    }

    @Override
    public Object call() throws Exception
    {
        try
        {
            // Cancelling through stop interrupts this thread; an interrupt during sleep is caught
            // and the flag restored, so the loop condition ends the loop.
            while (!Thread.currentThread().isInterrupted())
            {
                updateJobProgress();
                try
                {
                    Thread.sleep(UPDATE_SLEEP);
                }
                catch (InterruptedException ignore)
                {
                    Thread.currentThread().interrupt();
                }
            }
            return null;
        }
        finally
        {
            // Runs after the loop ends or an exception escapes, so counts gathered since the last
            // poll are still posted.
            updateJobProgress();
        }
    }

    /**
     * Synchronized because both the polling thread and handleEvent call it; the listeners reset on
     * each read, so each count is summed into exactly one update.
     */
    private synchronized void updateJobProgress()
    {
        long recordsSucceeded = 0;
        long recordsFailed = 0;
        long recordsMalformed = 0;
        for (JobProgressListener jobProgressListener : jobProgressListeners)
        {
            recordsSucceeded += jobProgressListener.getRecordsSucceeded();
            recordsFailed += jobProgressListener.getRecordsFailed();
            recordsMalformed += jobProgressListener.getRecordsMalformed();
        }
        try
        {
            // All-zero polls are skipped, so an idle job makes no provider calls.
            if (recordsSucceeded > 0 || recordsFailed > 0 || recordsMalformed > 0)
            {
                logger.debug("updateJobProgress({}, {}, {}, {})", jobId, recordsSucceeded, recordsFailed, recordsMalformed);
                jobTransactionProvider.updateJobProgress(jobId, recordsSucceeded, recordsFailed, recordsMalformed);
            }
        }
        catch (Throwable e)
        {
            // The listeners were already drained, so counts from a failed update are only logged
            // here and not retried.
            logger.error("Exception during updateJobProgress(jobId=" + jobId + ", recordsSucceeded=" + recordsSucceeded + ", recordsFailed=" + recordsFailed + ", recordsMalformed=" + recordsMalformed + ")", e);
        }
    }

    public synchronized void stop()
    {
        // Interrupting the running task makes call leave its loop and do its final flush.
        future.cancel(true);
    }

    @Override
    public void handleEvent(Event event)
    {
        try
        {
            if (event instanceof StateChangeEvent)
            {
                StateChangeEvent stateChangeEvent = (StateChangeEvent) event;
                logger.debug("StateChangeEvent for job {}: {}", jobId, event);
                // Nested dataflow processes report through the same monitor, but only the
                // top-level process decides the job status.
                if (!stateChangeEvent.getProcess().isTopLevelProcess())
                {
                    // This is not the top-level dataflow - only record progress, not the job status
                    updateJobProgress();
                }
                else if (stateChangeEvent.getState().isDead())
                {
                    // terminal state: flush progress, record the status and stop monitoring
                    updateJobProgress();
                    try
                    {
                        jobTransactionProvider.updateJobStatus(jobId, stateChangeEvent.getState().toString(), stateChangeEvent.getComments());
                    }
                    finally
                    {
                        stop();
                    }
                    logAuditEvent(stateChangeEvent);
                }
                else
                {
                    // non-terminal state: only record the status
                    jobTransactionProvider.updateJobStatus(jobId, stateChangeEvent.getState().toString(), stateChangeEvent.getComments());
                }
            }
        }
        catch (JobTransactionException e)
        {
            // A failing status write is only logged; the caller that delivered the event does not
            // see the exception.
            logger.error("Exception during job event", e);
        }
    }

    private void logAuditEvent(StateChangeEvent stateChangeEvent)
    {


        LogEvent logEvent = new LogEvent(stateChangeEvent.getProcess().getDataflowId(), "Job", "Finished");
        AuditLogger.Level level = AuditLogger.Level.INFO;
        String comment = "";
        if (stateChangeEvent.getState().equals(DataflowProcessState.FAILED))
        {
            level = AuditLogger.Level.ERROR;
            // A FAILED state must carry at least one comment, and the first becomes the audit
            // comment; other terminal states log at INFO with an empty comment.
            comment = stateChangeEvent.getComments().get(0);
        }
        logEvent.additionalData("ProcessId", stateChangeEvent.getProcess().getProcessId());
        logEvent.tag("Runtime");
        auditLogger.log("Platform", level, logEvent, comment);
    }
}
