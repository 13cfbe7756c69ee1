/*
 * Collects and sends run statistics for a dataflow process. decorate keeps the process and
 * subscribes this object to its started and completed events, and handleEvent does the work when
 * those events arrive. When a top-level batch run starts, a timer sends a statistics snapshot
 * every five seconds. When a top-level run completes, the timer is cancelled, the statistics are
 * marked final and one last snapshot is sent. Every snapshot goes to the dispatcher as a clone,
 * and only if a dispatcher is set.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowCompletedEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowLifecycleEvent;
import com.pb.spectrum.platform.server.runtime.core.dataflow.event.DataflowStartedEvent;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.util.Timer;
import java.util.TimerTask;

public class DataflowStatisticsDecorator implements DataflowDecorator, EventListener {

    /**
     * Used both as the delay before the first periodic dispatch and as the interval between later
     * ones.
     */
    private final static long DISPATCH_DELAY_MS = 5000L;
    private DataflowStatisticsDispatcher dispatcher;
    private DataflowProcess process;
    private Timer timer;

    public DataflowStatisticsDecorator(DataflowStatisticsDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setDispatcher(DataflowStatisticsDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void decorate(DataflowProcess dataflowProcess) throws Exception {
        // handleEvent and the timer task both read statistics through this field, so an event that
        // arrives before decorate runs is ignored.
        this.process = dataflowProcess;
        dataflowProcess.registerListener(this, DataflowStartedEvent.class);
        dataflowProcess.registerListener(this, DataflowCompletedEvent.class);
    }

    @Override
    public void handleEvent(Event event) {

        // Don't collect statistics if
        // 1 - process was not set during decoration
        // 2 - we are in inspection (test) mode
        if (process == null || RunMode.INSPECTION.equals(process.getDataflow().getRunMode())) {
            return;
        }

        if (event instanceof DataflowCompletedEvent) {
            // The timer is cancelled before the top-level check, so any completed event received
            // stops periodic dispatch.
            if (timer != null) {
                timer.cancel();
            }
            if (isTopLevelFlow((DataflowCompletedEvent) event)) {
                DataflowStatistics stats = process.getDataflow().getStatistics();
                // The statistics are marked final before the last dispatch, so that clone carries
                // the final values.
                stats.setFinalStatistics();
                dispatchStatistics(stats);
            }
        } else if (event instanceof DataflowStartedEvent) {
            DataflowStartedEvent startedEvent = (DataflowStartedEvent) event;
            // periodic dispatch only for top-level batch runs
            if (isTopLevelFlow(startedEvent) && startedEvent.getRunMode().equals(RunMode.BATCH)) {
                if (timer != null) {
                    timer.cancel(); // a resumed run starts again
                }
                timer = new Timer();
                timer.schedule(new StatisticsDispatchTimer(), DISPATCH_DELAY_MS, DISPATCH_DELAY_MS);
            }
        }
    }

    private void dispatchStatistics(DataflowStatistics stats) {
        if (dispatcher != null) {
            // The dispatcher gets a clone rather than the live object that the run keeps updating.
            dispatcher.dispatch((DataflowStatistics)stats.clone());
        }
    }

    private boolean isTopLevelFlow(DataflowLifecycleEvent event) {
        // A process with no parent dataflow is top-level; events from nested flows never start the
        // timer or send final statistics.
        return event.getDataflowProcess().getParentDataflow() == null;
    }

    private final class StatisticsDispatchTimer extends TimerTask {

        @Override
        public void run() {
            // This runs on the timer's own thread and reads the live statistics through the shared
            // process field.
            dispatchStatistics(process.getDataflow().getStatistics());
        }
    }
}
