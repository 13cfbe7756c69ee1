/*
 * Runs one stage instance of a dataflow on a pooled thread, at most once per run: executes the
 * stage, reports a failure to the dataflow, closes the stage's outputs and reports the stop.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import com.g1.dcg.stage.Stage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerStageContext;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.visitors.pause.PauseThreadGate;

import java.io.PrintWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StageRunner implements StageLifecycle, Callable<Object> {

    private static final Log log = LogFactory.getLog(StageRunner.class);

    private final String id;
    private final String stageName;
    private final Stage stage;
    private final ServerStageContext context;
    private final String tablespaceId;
    private DataflowImpl dataflow;
    /**
     * Set by the first start or by closeOutputs on a stage that never started; reset by
     * initialize.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private volatile boolean canceling;
    /**
     * The thread executing the stage, null while the stage is not running.
     */
    private volatile Thread thread;

    public StageRunner(String id, String stageName, Stage stage, ServerStageContext context, String tablespaceId) {
        this.id = id;
        this.stageName = stageName;
        this.stage = stage;
        this.context = context;
        this.tablespaceId = tablespaceId;
        // ports route proxy registration to their stage, which visitors use before the first run
        attachPorts();
    }

    private void attachPorts() {
        for (int x = 0; x < context.getNumberInputPorts(); x++) {
            ((ServerPort) context.getInputPort(x)).setStage(this);
        }
        for (int x = 0; x < context.getNumberOutputPorts(); x++) {
            ((ServerPort) context.getOutputPort(x)).setStage(this);
        }
    }

    /**
     * Prepares the runner and its context for a run of the given dataflow.
     */
    public void initialize(DataflowImpl dataflow) {
        this.dataflow = dataflow;
        started.set(false);
        canceling = false;
        thread = null;
        attachPorts();
        context.initialize();
    }

    public String getId() {
        return id;
    }

    public String getStageName() {
        return stageName;
    }

    public Stage getStage() {
        return stage;
    }

    public String getTablespaceId() {
        return tablespaceId;
    }

    @Override
    public ServerStageContext getContext() {
        return context;
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            dataflow.startStage(this);
        }
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

    @Override
    public void closeOutputs() {
        if (started.compareAndSet(false, true)) {
            dataflow.startStage(this);
        } else {
            context.closeOutputs();
        }
    }

    @Override
    public Object call() throws Exception {
        thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            if (context.getStageClassLoader() != null) {
                thread.setContextClassLoader(context.getStageClassLoader());
            }
            context.startMonitor();
            if (!canceling) {
                stage.execute(context);
            }
        } catch (Throwable t) {
            if (canceling) {
                if (log.isDebugEnabled()) {
                    log.debug("Stage " + id + " ended while canceling: " + t);
                }
            } else {
                context.exceptionThrown(t);
            }
        } finally {
            try {
                context.stopMonitor();
                context.closeOutputs();
            } catch (RuntimeException e) {
                log.warn("Error closing outputs of stage " + id, e);
            } finally {
                thread.setContextClassLoader(previous);
                thread = null;
                dataflow.stopStage(this);
            }
        }
        return null;
    }

    /**
     * Tells the stage that the dataflow is being aborted.
     */
    public void canceling() {
        canceling = true;
        context.setCancelled(true);
    }

    /**
     * Interrupts the stage if it is still running after an abort.
     */
    public void cancel() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    public boolean isRunning() {
        return thread != null;
    }

    /**
     * True when the stage's thread is waiting, e.g. on an empty or full channel; a thread held by
     * a pause is not blocked.
     */
    public boolean isBlocked() {
        Thread t = thread;
        if (t == null || PauseThreadGate.holds(t)) {
            return false;
        }
        Thread.State state = t.getState();
        return state == Thread.State.BLOCKED || state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING;
    }

    public void dumpStack(PrintWriter writer) {
        Thread t = thread;
        writer.println("Stage " + id + " (" + stageName + "): " + (t == null ? "not running" : t.getName() + " " + t.getState()));
        if (t != null) {
            for (StackTraceElement element : t.getStackTrace()) {
                writer.println("\tat " + element);
            }
        }
        writer.println();
    }

    @Override
    public String toString() {
        return "StageRunner[" + id + ", " + stageName + "]";
    }
}
