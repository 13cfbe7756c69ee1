/*
 * Collects the finished top-level runs from the history, writes them into one workbook, moves the
 * workbook into the archive folder, and only then deletes those runs from the history. The query
 * picks runs that have no parent and have a finish time. The flow transaction service turns each
 * run into a HistoryItem, so the jobs a process flow started appear under that flow in the
 * workbook. Deletion depends on the run type: a job run is removed as a job, while a process flow
 * run first has the job runs of its job activities removed and then its own status. All five
 * collaborators come in through setters and must be set before archive() runs.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows.export;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.archive.Archivable;
import com.pb.spectrum.platform.server.config.rest.managers.flows.FlowTransactionJAXRSService;
import com.pb.spectrum.platform.server.config.rest.managers.flows.items.HistoryItem;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.FlowType;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Archives the finished runs of the flow history: the finished job and process flow runs (with the
 * jobs a process flow ran) are written to {@code <g1.server.dir>/archive/FlowHistory-<yyyyMMdd-HHmmssSSS>.xlsx},
 * the workbook the history export writes, then removed from the history. Nothing finished, no file.
 */
public class FlowHistoryArchiver implements Archivable {

    /**
     * Activity type that marks a process flow activity as a job run, whose own history entry is
     * removed along with the flow.
     */
    private static final String JOB_ACTIVITY = "Job";

    /**
     * Used only to build the selection query, which the history provider then runs.
     */
    private EntityManager entityManager;
    private HistoryTransactionProvider historyTransactionProvider;
    private JobTransactionProvider jobTransactionProvider;
    private ProcessFlowTransactionProvider processFlowTransactionProvider;
    private FlowTransactionJAXRSService flowTransactionJAXRSService;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setHistoryTransactionProvider(HistoryTransactionProvider historyTransactionProvider) {
        this.historyTransactionProvider = historyTransactionProvider;
    }

    public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
        this.jobTransactionProvider = jobTransactionProvider;
    }

    public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }

    /** Shows each run as the history views do, with the runs of its job activities. */
    public void setFlowTransactionJAXRSService(FlowTransactionJAXRSService flowTransactionJAXRSService) {
        this.flowTransactionJAXRSService = flowTransactionJAXRSService;
    }

    /**
     * Synchronized so two calls on the same archiver cannot select, export and remove the same
     * runs at the same time.
     */
    @Override
    public synchronized void archive() throws Exception {
        // Requiring no parent keeps job runs started by a process flow out of the list; they reach
        // the workbook and the removal through their parent's activities. A null finish time marks
        // a run still going, so it stays in the history.
        Select select = entityManager.createStatementBuilder().select(ExecutionHistoryItem.class).where(StatementBuilder.and(
                StatementBuilder.notExists("parentExecutionHistoryItem"), StatementBuilder.isNotNull("finished")));
        select.orderBy("itemID", true);
        List<ExecutionHistoryItem> finished = historyTransactionProvider.listHistoryItems(select);
        // With nothing finished, the method returns before creating the folder or a workbook.
        if (finished.isEmpty()) {
            return;
        }
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        for (ExecutionHistoryItem item : finished) {
            items.add(flowTransactionJAXRSService.getDataFlow(item.getId()));
        }
        File folder = new File(CommonSystemUtils.SERVER_DIR, "archive");
        // The mkdirs result is not checked: an existing folder is fine, and a folder that could
        // not be made surfaces as an exception from the move below.
        folder.mkdirs();
        File workbook = new FlowHistoryExporter().createReportXLS(items);
        // Files.move with no options throws if a file of that name already exists, and the stamp
        // goes down to milliseconds. The move comes before any removal, so if writing or moving
        // the workbook throws, the history is left as it was.
        Files.move(workbook.toPath(), new File(folder, "FlowHistory-"
                + new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(new Date()) + ".xlsx").toPath());
        for (ExecutionHistoryItem item : finished) {
            if (FlowType.job.name().equals(item.getType().getType().getValue())) {
                jobTransactionProvider.removeJob(item.getId());
                continue;
            }
            for (ActivityStatus activity : item.getActivitiesStatus()) {
                // Only job activities whose run still has a history entry are removed, so an
                // activity whose job entry is already gone is skipped.
                if (JOB_ACTIVITY.equals(activity.getActivityType())
                        && historyTransactionProvider.getHistoryItem(activity.getActivityStatusId()) != null) {
                    jobTransactionProvider.removeJob(activity.getActivityStatusId());
                }
            }
            // The flow's own status goes last, after the job runs it references.
            processFlowTransactionProvider.removeProcessFlowStatus(item.getId());
        }
    }
}
