/*
 * Keeps each job run as an ExecutionHistoryItem persisted to the transaction store, plus a Run in
 * a map keyed by job id that holds what the item does not: agent, definition snapshot, process
 * flow id, resource bundles and a count of status comments. createJob must come first. Every other
 * per-job method looks the Run up by id: the mutators throw a JobTransactionException when it is
 * absent, while the getters return null. Updates change the in-memory item in place, and the
 * entity manager is used only to persist, remove and query. All map access happens under this
 * object's monitor.
 */
package com.pb.spectrum.platform.server.transaction.api.job;

import com.g1.dcg.managers.util.FieldTranslator;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportContents;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The job runs, kept in memory: each run is an ExecutionHistoryItem (type "job") in the
 * transaction store, which history queries select from, plus what only this store keeps (agent,
 * dataflow snapshot, resource bundles).
 */
public class JobTransactionProviderImpl implements JobTransactionProvider {

    /**
     * Must be set before createJob, listJobs, addProcessFlow, addReport or removeJob, each of
     * which calls it.
     */
    private EntityManager entityManager;
    /**
     * Starts at 0, so the first job gets number 1; the value is stored as the item's itemID string
     * and parsed back by status.
     */
    private final AtomicInteger lastNumber = new AtomicInteger();
    /**
     * Job id to run; read and written only while holding this object's monitor.
     */
    private final Map<String, Run> runs = new HashMap<String, Run>();

    /**
     * What is held per job beside its history item; one is made per createJob call and dropped by
     * removeJob.
     */
    private static class Run {
        ExecutionHistoryItem item;
        String agentId;
        /**
         * UTF-8 bytes of the definition XML, or null when none was given; getJobSnapshot hands out
         * this array itself.
         */
        byte[] snapshot;
        /**
         * Set by addProcessFlow and copied into each JobStatus; null for a job that no process
         * flow started.
         */
        String processFlowId;
        /** How many of the run's process comments are stored; each status brings them all. */
        int statusComments;
        /**
         * Added to by registerResourceBundles and searched by getResourceBundleLocation.
         */
        final Set<ResourceBundle> bundles = new HashSet<ResourceBundle>();
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public synchronized int createJob(String jobId, String jobName, String agentId, String definitionXml) {
        // Incremented inside the synchronized method, so numbers follow the order of creation and
        // none repeats.
        int num = lastNumber.incrementAndGet();
        ExecutionHistoryItem item = new ExecutionHistoryItem();
        item.setId(jobId);
        item.setItemID(String.valueOf(num));
        item.setName(jobName);
        // The user is the logged-in name as SecurityHelper reports it; addProcessFlow fills in the
        // flow's starter when this name is null.
        item.setUser(new ExecutionHistoryItem.User(SecurityHelper.getLoggedInUsername()));
        item.setType(new ExecutionHistoryItem.ItemType(FieldTranslator.JOB));
        // Jobs start with the lower-case READY name; cleanupJobs reads the state back by
        // upper-casing it to a DataflowProcessState name.
        item.setStatus(new ExecutionHistoryItem.Status(DataflowProcessState.READY.name().toLowerCase()));
        item.setStarted(new Date());
        Run run = new Run();
        run.item = item;
        run.agentId = agentId;
        run.snapshot = definitionXml == null ? null : definitionXml.getBytes(StandardCharsets.UTF_8);
        // A second createJob with the same id replaces the earlier Run in the map.
        runs.put(jobId, run);
        entityManager.persist(item);
        return num;
    }

    @Override
    public synchronized JobStatus getJob(String jobId) {
        Run run = runs.get(jobId);
        // An unknown id gives null instead of an exception.
        return run == null ? null : status(run);
    }

    @Override
    public List<JobStatus> listJobs(Select select) {
        // The store query runs before the lock is taken, so a slow query does not hold up updates
        // to jobs.
        List<ExecutionHistoryItem> items = entityManager.<ExecutionHistoryItem>createQuery(select).execute().asList();
        List<JobStatus> jobs = new ArrayList<JobStatus>();
        synchronized (this) {
            for (ExecutionHistoryItem item : items) {
                // Items this provider holds no Run for, such as other item types or removed jobs,
                // are left out; the result keeps the query's order.
                Run run = runs.get(item.getId());
                if (run != null) {
                    jobs.add(status(run));
                }
            }
        }
        return jobs;
    }

    @Override
    public synchronized void updateJobProgress(String jobId, long recordsSucceeded, long recordsFailed, long recordsMalformed)
            throws JobTransactionException {
        // the counts are those since the previous update
        ExecutionHistoryItem item = run(jobId).item;
        // Each call adds its counts to the totals: with totals 10, 1, 0 and an update of 5, 2, 1,
        // the totals become 15, 3, 1.
        item.setRecordsSucceeded(item.getRecordsSucceeded() + recordsSucceeded);
        item.setRecordsFailed(item.getRecordsFailed() + recordsFailed);
        item.setRecordsMalformed(item.getRecordsMalformed() + recordsMalformed);
        // Processed is recomputed from the three totals rather than incremented, so it stays their
        // sum; in the example above it becomes 19.
        item.setRecordsProcessed(item.getRecordsSucceeded() + item.getRecordsFailed() + item.getRecordsMalformed());
    }

    @Override
    public synchronized void updateJobStatus(String jobId, String status, List<String> comments) throws JobTransactionException {
        Run run = run(jobId);
        ExecutionHistoryItem item = run.item;
        // status must name a DataflowProcessState constant in any letter case, or valueOf throws
        // IllegalArgumentException; it is stored lower-cased.
        String state = status.toUpperCase();
        item.setStatus(new ExecutionHistoryItem.Status(state.toLowerCase()));
        // Only a dead state sets the finish time, and a later dead state overwrites it.
        if (DataflowProcessState.valueOf(state).isDead()) {
            item.setFinished(new Date());
        }
        if (comments != null) {
            // Each status carries the full comment list, so only the entries past those already
            // stored are appended: [a, b] adds both and sets the count to 2, then [a, b, c] adds
            // only c. If the list shrinks, min keeps the start in bounds, so [a] adds nothing and
            // resets the count to 1.
            item.getComments().addAll(comments.subList(Math.min(run.statusComments, comments.size()), comments.size()));
            run.statusComments = comments.size();
        }
    }

    @Override
    public synchronized void addComment(String jobId, String comment) throws JobTransactionException {
        // Free comments go straight onto the item and leave statusComments unchanged, so the next
        // status list is still counted only against earlier status lists.
        run(jobId).item.getComments().add(comment);
    }

    @Override
    public synchronized void addProcessFlow(String jobId, ProcessFlowStatus processFlow) throws JobTransactionException {
        // An unknown job throws here, before any field changes.
        run(jobId).processFlowId = processFlow.getId();
        // a job run by a process flow runs for the user who started the flow
        if (run(jobId).item.getUser().getName() == null) {
            run(jobId).item.setUser(new ExecutionHistoryItem.User(processFlow.getStartedBy()));
        }
        // Looks up the flow's own history item by the flow's process id, which the process flow
        // provider uses as its item's id.
        List<ExecutionHistoryItem> parents = entityManager.<ExecutionHistoryItem>createQuery(entityManager.createStatementBuilder()
                .select(ExecutionHistoryItem.class).where(StatementBuilder.eq("id", processFlow.getId())))
                .execute().asList();
        // With no such item stored, the job gets no parent.
        if (!parents.isEmpty()) {
            run(jobId).item.setParentExecutionHistoryItem(parents.get(0));
        }
    }

    @Override
    public synchronized List<String> cleanupJobs(AgentRuntimeIdentifier agentId) {
        List<String> jobIds = new ArrayList<String>();
        // Runs are matched by comparing their stored agent string with String.valueOf(agentId);
        // runs with no agent never match.
        for (Run run : runs.values()) {
            if (run.agentId != null && run.agentId.equals(String.valueOf(agentId))
                    && !DataflowProcessState.valueOf(run.item.getStatus().getState().getValue().toUpperCase()).isDead()) {
                run.item.setStatus(new ExecutionHistoryItem.Status(DataflowProcessState.FAILED.name().toLowerCase()));
                run.item.setFinished(new Date());
                run.item.getComments().add("The server stopped while the job ran");
                // Only the ids of jobs changed by this call are returned.
                jobIds.add(run.item.getId());
            }
        }
        return jobIds;
    }

    @Override
    public synchronized void registerResourceBundles(String jobId, Set<ResourceBundle> bundles) throws JobTransactionException {
        // Because bundles are held in a set, a bundle equal to one already registered is kept only
        // once.
        run(jobId).bundles.addAll(bundles);
    }

    @Override
    public synchronized void addReport(String jobId, ReportRegistration report) throws JobTransactionException {
        Report stored = new Report();
        // Each stored report gets a fresh random id; the item's report list and
        // ReportTransactionProviderImpl both look it up by this id.
        stored.setId(UUID.randomUUID().toString());
        stored.setName(report.getName());
        stored.setOutputFormat(report.getOutputFormat());
        stored.setSourceStage(report.getSourceStage());
        stored.setOwner(report.getOwner());
        stored.setReportContents(new ReportContents(report.getReportBytes()));
        // An unknown job throws here, before the report is persisted, so no report is stored
        // without a run naming it.
        run(jobId).item.getReports().add(stored.getId());
        entityManager.persist(stored);
    }

    /** The file of that name in one of the job's resource bundles, or the first file of the bundle of that name. */
    @Override
    public synchronized URL getResourceBundleLocation(String jobId, String name) throws JobTransactionException {
        Run run = runs.get(jobId);
        if (run == null) {
            return null;
        }
        try {
            // Within each bundle, an exact file name wins over a bundle-name match; the set of
            // bundles has no fixed order, so when two bundles match, which one answers is not
            // defined.
            for (ResourceBundle bundle : run.bundles) {
                File file = bundle.getFiles().get(name);
                // A name equal to the bundle's own name returns the first file its file map
                // iterates; an empty bundle never matches this way.
                if (file == null && name.equals(bundle.getName()) && !bundle.getFiles().isEmpty()) {
                    file = bundle.getFiles().values().iterator().next();
                }
                if (file != null) {
                    return file.toURI().toURL();
                }
            }
        } catch (MalformedURLException e) {
            // A file that cannot be turned into a URL is reported as a JobTransactionException.
            throw new JobTransactionException(e);
        }
        return null;
    }

    @Override
    public synchronized byte[] getJobSnapshot(String jobId) {
        Run run = runs.get(jobId);
        // The stored array itself is returned, not a copy.
        return run == null ? null : run.snapshot;
    }

    @Override
    public synchronized void removeJob(String jobId) throws JobTransactionException {
        // The store removal comes first, and it throws for an unknown id before the map changes.
        entityManager.remove(run(jobId).item);
        runs.remove(jobId);
    }

    /**
     * Lookup for the methods that need an existing job; the getters use runs.get directly so they
     * can return null.
     */
    private Run run(String jobId) throws JobTransactionException {
        Run run = runs.get(jobId);
        if (run == null) {
            throw new JobTransactionException("Job [" + jobId + "] does not exist");
        }
        return run;
    }

    /**
     * Builds a detached JobStatus from the item and the Run; the caller must hold the monitor.
     */
    private static JobStatus status(Run run) {
        ExecutionHistoryItem item = run.item;
        JobStatus status = new JobStatus();
        status.setId(item.getId());
        // itemID always holds the decimal number set by createJob, so the parse gives that number
        // back.
        status.setNum(Long.parseLong(item.getItemID()));
        status.setName(item.getName());
        status.setAgentId(run.agentId);
        status.setUser(item.getUser() == null ? null : item.getUser().getName());
        status.setStatus(item.getStatus().getState().getValue().toLowerCase());
        status.setStarted(item.getStarted());
        status.setFinished(item.getFinished());
        status.setRecordsSucceeded(item.getRecordsSucceeded());
        status.setRecordsFailed(item.getRecordsFailed());
        status.setRecordsMalformed(item.getRecordsMalformed());
        // The comments are copied, so a caller changing the returned list does not change the
        // stored item.
        status.setComments(new ArrayList<String>(item.getComments()));
        status.setProcessFlowId(run.processFlowId);
        return status;
    }
}
