/*
 * Runs one remote stage call by starting one sender task per local input and a single receiver
 * task for the response, all on a cached thread pool, then blocking until every task ends. Each
 * input's position in the list becomes the port index on its request messages. A task failure,
 * an IOException while starting the tasks or an interrupt of the waiting thread ends execute with
 * a RemoteStageException.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.RemoteStageController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteStageControllerImpl implements RemoteStageController {

    private static final Log log = LogFactory.getLog(RemoteStageController.class);

    /**
     * A cached pool adds threads as tasks arrive, so all senders and the receiver run at once
     * instead of waiting in a queue.
     */
    private ExecutorService executor =
            Executors.newCachedThreadPool(new NamedThreadFactory("Dataflow-RemoteController"));

    private String correlationId;

    private List<DataMapInput> inputs;

    private List<DataMapOutput> outputs;

    /**
     * Rebuilt on each execute call: senders first, in input order, then the receiver last.
     */
    private List<Future<Long>> futures;

    private StreamingService streamingService;

    private String requestPath;

    private String responsePath;

    private Report reportInterface;

    private ResourceBundleFactory resourceBundleFactory;

    private ExceptionHandler exceptionHandler;

    private ClassLoader cl;

    public RemoteStageControllerImpl(String correlationId,
                                     List<DataMapInput> inputs,
                                     List<DataMapOutput> outputs,
                                     StreamingService streamingService,
                                     ExceptionHandler exceptionHandler,
                                     Report reportInterface,
                                     ResourceBundleFactory resourceBundleFactory,
                                     String requestPath,
                                     String responsePath,
                                     ClassLoader cl) {
        this.correlationId = correlationId;
        this.inputs = inputs;
        this.outputs = outputs;
        this.streamingService = streamingService;
        this.reportInterface = reportInterface;
        this.resourceBundleFactory = resourceBundleFactory;
        this.exceptionHandler = exceptionHandler;
        this.requestPath = requestPath;
        this.responsePath = responsePath;
        this.cl = cl;
    }


    @Override
    public void execute() throws RemoteStageException {
        if (log.isDebugEnabled()) {
            log.debug("Starting");
        }
        try {
            // Reset on every call so futures from an earlier execute are not waited on again.
            futures = new ArrayList<Future<Long>>();
            startupController();
            if (log.isDebugEnabled()) {
                log.debug("Starting senders");
            }

            if (log.isDebugEnabled()) {
                log.debug("Waiting on futures");
            }
            // Waits in submission order; with two inputs it waits on sender 0, sender 1, then the
            // receiver, so execute returns only after all three end.
            for (Future<Long> future : futures) {
                try {
                    // An interrupt restores the thread's interrupt flag, cancels all tasks and
                    // ends the wait loop with a RemoteStageException.
                    future.get();
                } catch (InterruptedException e) {
                    //reset status
                    Thread.currentThread().interrupt();
                    for (Future<Long> f : futures) {
                        f.cancel(true);
                    }
                    throw new RemoteStageException(e);
                } catch (ExecutionException e) {
                    // A failed task cancels the others and ends execute with its cause.
                    for (Future<Long> f : futures) {
                        f.cancel(true);
                    }
                    throw new RemoteStageException(e.getCause());
                }
            }
        } catch (IOException e) {
            // An IOException from starting the tasks reaches the caller, wrapped in
            // RemoteStageException.
            throw new RemoteStageException(e);
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Finished");
            }
        }

    }

    private void startupController() throws IOException {

        // Position of the input in the list, sent as the port index of every message from that
        // sender.
        int x = 0;
        for (DataMapInput input : inputs) {
            futures.add(executor.submit(
                    new SendRequestMessageRunner(correlationId, x, input, streamingService, requestPath)));
            ++x;
        }
        // The receiver is submitted after all senders, so it reads the response path while
        // requests may still be posting.
        futures.add(executor.submit(
                new ReceiveResponseMessageRunner(correlationId, outputs, streamingService, responsePath,
                        exceptionHandler, reportInterface, resourceBundleFactory, cl)));
    }

}
