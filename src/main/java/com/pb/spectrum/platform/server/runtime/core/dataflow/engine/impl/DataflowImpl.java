/*
 * Holds a dataflow's stages, gathered from a tree of DataflowNodes, along with its channels,
 * reports and tablespaces, and drives them through one lifecycle. setRootNode builds the stage
 * list. initialize creates a DataflowExecutorService sized to that list and initializes every
 * stage. run initializes the channels, applies any options, starts the selected stages and the
 * Startable channels, then submits work and rethrows the first recorded failure. cleanup undoes
 * initialize so the dataflow can run again. Failures reported through exceptionThrown keep only
 * the first thrower and start a background abort, and checkIfHanging samples stage state and
 * record counts to flag a stalled run.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.cdq.util.FileUtil;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.StageStatistics;
import com.pb.spectrum.platform.server.runtime.api.job.FileResource;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageContextVisitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Startable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error.DataflowError;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error.DataflowErrorDispatcher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.report.DeployedReportRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.Tablespace;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.report.impl.TablespaceMap;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.util.RuntimeSystemUtils;
import com.pb.spectrum.platform.server.runtime.core.util.tree.BranchNode;
import com.pb.spectrum.platform.server.runtime.core.util.tree.DepthFirstTreeWalker;
import com.pb.spectrum.platform.server.runtime.core.util.tree.TreeNodeVisitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of a dataflow. A dataflow is made up of stages (processes) connected by channels
 * (buffers), similar to a UNIX pipeline.
 */
public class DataflowImpl implements Dataflow {
    private static final Logger log = LoggerFactory.getLogger(DataflowImpl.class);
    /**
     * Serves two limits: the number of one-second waits in abort, and the number of samples in
     * checkIfHanging.
     */
    private static final int ABORT_RETRY = 5; // number of times to retry an abort.
    /**
     * In milliseconds: abort sleeps this long between finish checks, while checkIfHanging sleeps
     * five times this (5000 ms) between samples.
     */
    private static final int ABORT_WAIT_TIME = 1000; // wait between aborts
    private String id = null;
    /**
     * Channel lookups first pass the id through channelMap, so a chained id reaches the channel
     * actually stored here.
     */
    private Map<Object,Channel> channels = new HashMap<Object,Channel>();
    private ChannelMap channelMap = new ChannelMap(); // given the id of a channel, resolves which channel is correct.
    /**
     * setRootNode replaces this wholesale, and initialize, run, abort, visit and checkIfHanging
     * all iterate this same collection.
     */
    private Collection<StageRunner> stages = new ArrayList<StageRunner>();
    private Map<Object, ReportRunner> reports = new HashMap<Object, ReportRunner>();
    private TablespaceMap tablespaces;
    private ExecutorService executorService;
    private DataflowExecutorService dataflowExecutorService;
    /**
     * Only the first reported failure is stored, together with its thrower; cleanup clears
     * exceptionThrown so a later run does not rethrow it.
     */
    private String exceptionThrower;
    private Throwable exceptionThrown;
    private Map<String,Object> contextData = new HashMap<String,Object>();
    private ReportConfiguration reportConfiguration;
    /**
     * Set at the end of initialize, required by run, and cleared by cleanup.
     */
    private boolean initialized = false;
    private RunMode runMode ; // indicates the mode the dataflow is run in.
    private boolean remote = false; // indicates if the dataflow will be running completely in another JVM
    private BranchNode<DataflowNode> rootNode = new BranchNode<DataflowNode>("root"); // root of tree of DataflowNodes
    /**
     * Adds go through a synchronized wrapper, and getFileResources returns a read-only view of
     * this same collection rather than a copy.
     */
    private Collection<FileResource> fileResources = Collections.synchronizedCollection(new ArrayList<FileResource>());
    private Dataflow parent;
    /**
     * Incremented at the start of every run, and checkIfHanging compares it before each sample, so
     * a rerun during a check cancels the hang verdict.
     */
    private AtomicLong executionNumber = new AtomicLong(0);

    /**
     * Resolved lazily by getStatistics: a nested dataflow shares its parent's statistics, while a
     * top-level one creates its own.
     */
    private DataflowStatistics stats;
    private DataflowErrorDispatcher errorDispatcher;
    private SecurityHelper securityHelper;

    /**
     * Sets the security helper handed to the executor service that runs the stages.
     */
    public void setSecurityHelper(SecurityHelper helper) {
        this.securityHelper = helper;
    }

    /**
     * Sets the error dispatcher when one is installed.
     */
    public void setErrorDispatcher(DataflowErrorDispatcher dispatcher) {
        this.errorDispatcher = dispatcher;
    }

    /**
     * Sets the parent dataflow when this is a nested dataflow
     */
    @Override
    public void setParent(Dataflow parent) {
        this.parent = parent;
    }

    /**
     * Gets the parent dataflow when this is a nested dataflow
     */
    @Override
    public Dataflow getParent() {
        return parent;
    }

    @Override
    public RunMode getRunMode() {
        return runMode;
    }

    @Override
    public void setRunMode(RunMode runMode) {
        this.runMode = runMode;
    }

    /**
     * Indicated if the dataflow should use the reporting service to write report records.
     *
     * @return true if reporting is enabled, false if it is not enabled.
     */
    public boolean isReportingEnabled() {
        // A null runMode counts as reporting disabled.
        return runMode == RunMode.BATCH;
    }

    @Override
    public String getContextValue(String key) {
        // The cast works for entries written by setContextValue, which only stores Strings.
        return (String) contextData.get(key);
    }

    @Override
    public Map<String,Object> getContextValues() {
        // Returns a shallow copy, so changes to the returned map do not reach contextData.
        return new HashMap<String,Object>(contextData);
    }

    @Override
    public String setContextValue(String key, String value) {
        String existingObj = null;

        // A null key is ignored and returns null, and a null value removes the key; either way the
        // previous value is returned. For example, setting "JobID" to null removes it and makes
        // hasReports false.
        if (key != null) {
            if (value != null) {
                existingObj = (String)contextData.put(key, value);
            } else {
                existingObj = (String)contextData.remove(key);
            }
        }
        return(existingObj);
    }

    /**
     * Get the ID of this dataflow.
     *
     * @return The ID of this dataflow.
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Sets the root node in the tree of DataflowNodes defining this dataflow.
     *
     * @param rootNode The root node in the tree of DataflowNodes.
     */
    public void setRootNode(BranchNode<DataflowNode> rootNode) {
        this.rootNode = rootNode;
        // after we set the root node, we need to create the collection of stages
        StageRunnerTreeNodeVisitor visitor = new StageRunnerTreeNodeVisitor();
        visitNodes(visitor);
        this.stages = visitor.getData();
    }

    @Override
    public void visit(List<StageContextVisitor> visitors) throws Exception {
        // Each visitor sees every stage before the next visitor starts, so the visitors' order is
        // preserved across all stages.
        for (StageContextVisitor visitor : visitors) {
            for(StageRunner stageRunner : stages) {
                visitor.visit(stageRunner.getContext());
            }
        }
    }

    @Override
    public void visit(StageContextVisitor visitor) throws Exception {
        for(StageRunner stageRunner : stages) {
            visitor.visit(stageRunner.getContext());
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setExecutorService(ExecutorService executorService) {
        this. executorService = executorService;
    }

    public void chainChannels(String id, String toChannelId) {
        channelMap.chainChannels(id, toChannelId);
    }

    @Override
    public Channel getChannel(String id) {
        // The id is resolved through channelMap before the lookup, and HashMap.get returns null
        // when no channel is stored under the resolved id.
        String actualChannelId = channelMap.getChainedChannelId(id);
        return channels.get(actualChannelId);
    }

    public void addChannel(Object key, Channel channel) {
        channels.put(key, channel);
    }

    /**
     * Gets a collection of channels that make up this dataflow.
     *
     * @return all of the channels in this dataflow.
     */
    public Collection<Channel> getChannels() {
        // Returns the map's live values view, not a copy.
        return channels.values();
    }

    /**
     * Gets the stages that make up this dataflow.
     */
    @Override
    public Collection<StageRunner> getStages() {
        return stages;
    }

    public void addReport(Object key, ReportRunner reportRunner) {
        reports.put(key, reportRunner);

        // If this report is assigned to a tablespace, we need to add it to that list.
        if (reportRunner instanceof DeployedReportRunner) {
            DeployedReportRunner deployedReportRunner = (DeployedReportRunner) reportRunner;
            String tablespaceId = deployedReportRunner.getTablespaceId();
            if (tablespaceId != null) {
                Tablespace ts = tablespaces.get(tablespaceId);
                if (ts != null) {
                    ts.addReport(deployedReportRunner);
                }
            }
        }
    }

    /**
     * Assigns the tablespaces that should be used on this dataflow.
     *
     * @param tablespaces a map with the id of the tablespace as the key and the Tablespace object as the value.
     */
    public void setTablespaces(TablespaceMap tablespaces) {
        this.tablespaces = tablespaces;
    }

    /**
     * Retrieves the assigned tablespaces for reports that are deployed as data objects.
     *
     * @return a map of tablespaces with the tablespace id as the key.
     */
    public TablespaceMap getTablespaces() {
        return tablespaces;
    }

    /**
     * Gets the report configuration for this dataflow.
     *
     * @return this dataflow's reporting configuration.
     */
    @Override
    public ReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }

    /**
     * Sets the report configuration for this dataflow.
     *
     * @param newRC This dataflow's reporting configuration.
     */
    public void setReportConfiguration(ReportConfiguration newRC) {
        reportConfiguration = newRC;
    }

    @Override
    public void initialize() {
        // The monitor is stopped in finally; if a stage fails to initialize, the exception
        // propagates and initialized stays false.
        Monitor monitor = MonitorFactory.start("Dataflow.initialize");

        try {
            // Tablespaces receive the context data and are set up before any stage initializes.
            if (tablespaces != null) {
                tablespaces.initializeTablespaces(contextData);
            }
            // The executor service is created only here, so startStage, stopStage, run, runReports
            // and abort all depend on initialize having run.
            dataflowExecutorService = new DataflowExecutorService(executorService, stages.size(), securityHelper);
            for(StageRunner stageRunner : stages) {
                stageRunner.initialize(this);
            }
            initialized = true;
        } finally {
            monitor.stop();
        }
    }

    @Override
    public void cleanup() {
        // Does nothing unless initialized. Clearing exceptionThrown lets a later run start without
        // the previous failure.
        if (initialized) {
            if (tablespaces != null) {
                tablespaces.cleanupTablespaces();
            }
            for(StageRunner stageRunner : stages) {
                stageRunner.getContext().cleanup();
            }
            exceptionThrown = null;
            initialized = false;
        }
    }

    @Override
    public void run() {
        // A null options map means no dynamic options are applied.
        run(null);
    }

    /**
     * Runs the dataflow.
     *
     * @param options An optional set of option values applied to the dataflow nodes before running.
     */
    @Override
    public void run(Map<String, String> options) {
        // Counted before any check, so even a run rejected for not being initialized ends a
        // checkIfHanging already in progress.
        executionNumber.incrementAndGet();

        Monitor monitor = MonitorFactory.start("Dataflow");
        try {
            // Only a top-level dataflow starts and finishes statistics; nested dataflows share the
            // parent's statistics object.
            if (parent==null && getStatistics()!=null) {
                getStatistics().start(contextData, (runMode!=null ? runMode.toString() : "unspecified"), remote);
            }

            // This check comes after statistics start, so the finally block still finishes
            // statistics for a rejected run.
            if (!initialized) {
                throw new IllegalStateException("Dataflow " + id + " has not been initialized.");
            }
            // Channels are reinitialized on every run, before any stage starts.
            for(Channel channel : channels.values()) {
                channel.initialize();
            }
            try {
                if (options != null) {
                    // Options are written into the node tree before stages start, so the stages
                    // started below see the new values.
                    DynamicOptionSetter optionSetter = new DynamicOptionSetter(options);
                    optionSetter.walk(rootNode);
                }

                for (Iterator iterator = stages.iterator(); iterator.hasNext();) {
                    StageRunner stageRunner = (StageRunner)iterator.next();

                    // only stages without input or output ports, or allowing dynamic input ports, are started here
                    ServerStageContext context = stageRunner.getContext();
                    int inputPortCount = context.getNumberInputPorts();
                    int outputPortCount = context.getNumberOutputPorts();
                    // A stage with both inputs and outputs is not started here unless it allows
                    // dynamic input ports. For example, a stage with 0 inputs and 1 output is
                    // started, but one with 1 input and 1 output is skipped.
                    if (inputPortCount != 0 && outputPortCount != 0 && !context.getDescriptor().getMetadata().isAllowDynamicInputPorts()) {
                        continue;
                    }

                    stageRunner.start();
                }
                // Channels that implement Startable are started only after the selected stages.
                for(Channel channel : channels.values()) {
                    if (channel instanceof Startable) {
                        ((Startable)channel).start();
                    }
                }
                // Once submit returns, a failure recorded by exceptionThrown is rethrown as a
                // RuntimeException. For example, id "df1", thrower "Sort" and an IOException with
                // message "disk full" produce "df1-Sort threw IOException: disk full".
                dataflowExecutorService.submit();

                if (exceptionThrown != null) {
                    // Put the throwable in a wrapper because callers expect the dataflow to throw a RuntimeException
                    String message = id + "-" + exceptionThrower + " threw "
                            + exceptionThrown.getClass().getSimpleName()
                            + (exceptionThrown.getMessage() != null ? ": "+exceptionThrown.getMessage() : "");
                    throw new RuntimeException(message, exceptionThrown);
                }

            } catch (InterruptedException ignore) {
                // Restore the interrupted status
                Thread.currentThread().interrupt();
            }
            if(log.isTraceEnabled()) {
                log.trace("Finished " + id);
            }
        } finally {
            // The nested finally stops the monitor even if finishing statistics throws.
            try {
                if (parent==null && getStatistics()!=null) {
                    getStatistics().finish();
                }
            } finally {
                monitor.stop();
            }
        }
    }

    public void startStage(StageRunner stageRunner) {
        dataflowExecutorService.startStage(stageRunner);
    }

    public void stopStage(StageRunner stageRunner) {
        dataflowExecutorService.stopStage(stageRunner);
    }

    @Override
    public boolean hasReports() {
        // Reports run only when a "JobID" context value exists and at least one report has been
        // added.
        String jobId = (String) contextData.get("JobID");


        return (jobId != null && reports != null && reports.size() > 0);
    }

    @Override
    public void runReports() throws Exception {
        if (hasReports()) {
            // Reports go through the same executor service, so initialize must come first. Any
            // recorded failure, from a stage or a report, is rethrown wrapped, without the thrower
            // message.
            dataflowExecutorService.invokeAll(reports.values());
            if (exceptionThrown != null) {
                throw new RuntimeException(exceptionThrown);
            }
        }
    }

    @Override
    public synchronized void exceptionThrown(String thrower, Throwable e) {
        exceptionThrown(thrower, null, e);
    }

    /**
     * Every error is dispatched, or logged when no dispatcher is set, with its root cause. Only
     * the first error is stored and triggers abort; later ones are only reported. Synchronization
     * makes this first-wins check atomic across threads, and exceptions from abort are swallowed.
     */
    @Override
    public synchronized void exceptionThrown(String thrower, DataMap lastData, Throwable e) {
        // create an error object
        DataflowError error = new DataflowError(getId(),
                                                runMode,
                                                thrower,
                                                ThrowableUtil.getRootCause(e),
                                                lastData);

        if (errorDispatcher != null) {
            errorDispatcher.dispatch(error);
        } else {
            // write a message to the log
            log.error(error.toString(false));
        }
        
        if (exceptionThrown == null) {
            exceptionThrower = thrower;
            exceptionThrown = e;
            try {
                abort();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Returns true at once, while a new thread does the work in order: stages are told they are
     * canceling, channels are aborted and then closed, the thread waits for the executor to
     * finish, and finally every stage is cancelled regardless.
     */
    @Override
    public boolean abort() throws Exception {
        // create a new thread and abort the dataflow in the background.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for(StageRunner stage : stages) {
                        stage.canceling();
                    }
                    for(Channel channel : channels.values()) {
                        channel.abort();
                    }
                    // cleanup all channels
                    for(Channel channel : channels.values()) {
                        channel.close();
                    }
                    // The wait lasts at most 5 sleeps of 1000 ms, about five seconds, before
                    // cancel runs. An interrupt ends the thread early, and stages are then never
                    // cancelled.
                    int x = 0;
                    while (x < ABORT_RETRY && !dataflowExecutorService.isFinished()) {
                        Thread.sleep(ABORT_WAIT_TIME);
                        x++;
                    }
                    for(StageRunner stage : stages) {
                        stage.cancel();
                    }
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        thread.start();
        return true;
    }

    /**
     * Visits nodes in the tree related to the dataflow in a depth first search.
     *
     * @param visitor The visitor to use.
     */
    private void visitNodes(TreeNodeVisitor visitor) {
        DepthFirstTreeWalker walker = new DepthFirstTreeWalker(visitor);
        walker.walk(this.rootNode);
    }

    public boolean isRemote() {
        return remote;
    }

    @Override
    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    /**
     * Retrieves the stage with the specified id.
     *
     * @param id The id of the stage to get.
     * @return The stage if found.
     * @throws IllegalArgumentException If the stage cannot be found.
     */
    @Override
    public StageRunner getStage(String id) {
        // Performs a linear search in which the first stage with an equal id wins; a null id
        // matches nothing and ends in the IllegalArgumentException.
        for(StageRunner stage : stages) {
            if (stage.getId().equals(id)) {
                return stage;
            }
        }
        throw new IllegalArgumentException("Unable to find stage: " + id);
    }

    /**
     * Adds a file that is needed by this dataflow to run.
     *
     * @param fileResource A FileResource describing the file.
     */
    @Override
    public void addFileResource(FileResource fileResource) {
        fileResources.add(fileResource);
    }

    /**
     * Retrieves the file resources used by this dataflow.
     *
     * @return A collection of FileResource objects.
     */
    @Override
    public Collection<FileResource> getFileResources() {
        // The returned view is read-only, but it reflects resources added later.
        return Collections.unmodifiableCollection(fileResources);
    }

    @Override
    public DataflowStatistics getStatistics() {
        // Resolved once and cached, so a nested dataflow must have its parent set before the first
        // call; otherwise it creates its own statistics.
        if (stats==null) {
            if (parent!=null) {
                stats = parent.getStatistics();
            } else {
                stats = new DataflowStatistics(id);
            }
        }

        return stats;

    }

    @Override
    public void checkIfHanging() {
        // Takes up to 5 samples, 5 seconds apart. A hang needs at least one running stage, every
        // running stage blocked, and a total of records read plus written that does not change
        // between samples. For example, totals of 1000 then 1000 keep the hang, while 1000 then
        // 1200 clear it.
        final long currentExecutionNumber = executionNumber.get();
        boolean isHanging = true;
        long previousTotalRecords = 0;
        for (int numChecks = 0;numChecks<ABORT_RETRY; numChecks++) { // Check for ABORT_RETRY times
            if (executionNumber.get()!= currentExecutionNumber) {
                log.debug("Dataflow was run again");
                isHanging = false;
                break;
            }
            try {
                long currentTotalRecords = 0;
                boolean hasRunningStage = false;
                for (StageRunner stage : getStages()) {
                    if (stage.isRunning()) {
                        hasRunningStage = true;
                        // A single running stage that is not blocked ends both the stage scan and
                        // the whole check.
                        if (!stage.isBlocked()) {
                            isHanging = false;
                            break;
                        }
                    }
                    // Check if the number of records read and written changed since the last numChecks
                    StageStatistics stageStats = ((stage.getContext()!=null &&
                            stage.getContext().getStatistics()!=null)? stage.getContext().getStatistics() : null);
                    if (stageStats!=null) {
                        currentTotalRecords += (stage.getContext().getStatistics().recordsRead()
                                + stage.getContext().getStatistics().recordsWritten());
                    }
                }
                // If no stage is running at all, the dataflow is not considered hanging.
                isHanging = isHanging && hasRunningStage;
                if (isHanging) {
                    if (log.isDebugEnabled()) {
                        log.debug(numChecks + ": Previous records=" + previousTotalRecords + ", current records=" + currentTotalRecords);
                    }
                    // A previous total of 0 is treated as the first sample and only records the
                    // current total. An equal total keeps the hang, and any change counts as
                    // progress.
                    if (previousTotalRecords == 0 || previousTotalRecords == currentTotalRecords) {
                        previousTotalRecords = currentTotalRecords;
                    } else {
                        isHanging = false;
                        break;
                    }
                    Thread.sleep(ABORT_WAIT_TIME * 5);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (isHanging) {
            // get a thread dump and call the exceptionThrown method to get the error dispatched
            try {
                // The stack dump goes to REPOSITORY_DIR/logs under a name built from the id and
                // current millis, passed through convertToValidFilename.
                String filename = "hung_df_" + getId() + "_" + System.currentTimeMillis() + ".txt";
                filename = FileUtil.convertToValidFilename(filename);
                File threadDumpFile = new File(RuntimeSystemUtils.REPOSITORY_DIR +"/logs", filename);
                dumpStageStacks(threadDumpFile);
                // If a failure is already recorded, it is wrapped with the hang note and no new
                // abort starts. Otherwise the hang is reported through exceptionThrown, which
                // dispatches the error and aborts the dataflow.
                if (exceptionThrown != null) {
                    // Put the throwable in a wrapper that also describes the hang
                    String message = id + "-" + exceptionThrower + " threw "
                            + exceptionThrown.getClass().getSimpleName()
                            + (exceptionThrown.getMessage() != null ? ": "+exceptionThrown.getMessage() : "");
                    message += "\n\n";
                    message += "Dataflow " + getId() + " had all threads blocked and was determined to be hung.  Thread dump created " + filename;
                    exceptionThrown = new RuntimeException(message, exceptionThrown);
                } else {
                    String message = "Dataflow " + getId() + " had all threads blocked and was determined to be hung.  Thread dump created " + filename;
                    exceptionThrown("Hanging Dataflow Thread", new RuntimeException(message));
                }
            } catch (Exception e) {
                // Errors while writing the dump or reporting the hang are logged and not rethrown.
                log.error("Error reporting hanging dataflow " + getId(), e);
            }
        }
    }

    /**
     * Dumps threads only for the stages in this dataflow
     */
    public void dumpStageStacks() {
        try {
            // As with the hang dump, this name is passed through convertToValidFilename.
            String filename = "df_" + getId() + "_" + System.currentTimeMillis() + ".txt";
            filename = FileUtil.convertToValidFilename(filename);
            File threadDumpFile = new File(RuntimeSystemUtils.REPOSITORY_DIR +"/logs", filename);
            dumpStageStacks(threadDumpFile);
        } catch (Exception e) {
            log.error("Error dumping stage stacks", e);
        }
    }

    private void dumpStageStacks(File file) throws IOException {
        // try-with-resources closes the writer, and each runner writes its stack into the same
        // file in stage order.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))){
            for (StageRunner runner : getStages()) {
                runner.dumpStack(writer);
            }
        }
    }
}
