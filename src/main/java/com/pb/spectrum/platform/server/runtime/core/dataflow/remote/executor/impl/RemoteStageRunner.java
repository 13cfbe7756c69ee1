/*
 * Runs one remote stage request from start to finish. call opens esclient: URLs for the request
 * and response streams and wraps the response stream in a batched message sender. It builds the
 * process with that sender, submits a receiver that fills the process inputs from the request
 * stream, and runs the process on the current thread. Once the sender exists, errors are sent back
 * as an ExceptionMessage rather than thrown. The result is the receiver's count of data maps
 * received.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageStartRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.BatchedRemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ExceptionMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.OutputStreamMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
public class RemoteStageRunner implements Callable<Long> {
    private static final Log log = LogFactory.getLog(RemoteStageRunner.class);

    private String requestStreamId;
    private String responseStreamId;
    private RemoteStageStartRequest startRequest;
    private ExecutorService executor;
    private RemoteStageProcessBuilder processBuilder;
    private RemoteStageMessageSender sender;
    private ClassLoader cl;

    public RemoteStageRunner(RemoteStageStartRequest startRequest, ExecutorService executor, RemoteStageProcessBuilder processBuilder, ClassLoader cl)
            throws IOException {
        this.startRequest = startRequest;
        this.executor = executor;
        this.processBuilder = processBuilder;

        // Both ids are generated once per runner; call builds its URLs from them, and the getters
        // expose them.
        this.requestStreamId = UUID.randomUUID().toString();
        this.responseStreamId = UUID.randomUUID().toString();

        this.cl = cl;
    }

    public String getRequestStreamId() {
        return this.requestStreamId;
    }

    public String getResponseStreamId() {
        return this.responseStreamId;
    }

    @Override
    public Long call() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Starting id=" + startRequest.getRequestId());
        }

        long count = 0;

        Future<Long> future = null;
        RemoteStageProcess process = null;
        List<RemoteStageInput> inputs = null;
        try {
            URL localRequestURL = new URL("esclient:" + requestStreamId);
            URL localResponseURL = new URL("esclient:" + responseStreamId);

            // The response sender is created first so that any later failure can be reported to
            // the remote side.
            sender = new BatchedRemoteStageMessageSender(new OutputStreamMessageSender(localResponseURL.openConnection().getOutputStream()));

            process = processBuilder.createProcess(startRequest, sender);
            inputs = process.getInputs();

            // Start receiver
            ReceiveDataMapMessageRunner requestRunner = new ReceiveDataMapMessageRunner(startRequest.getRequestId(), localRequestURL, inputs, cl);
            // The receiver is started before execute because the process's source channels block
            // on the input queues until data or end markers arrive.
            future = executor.submit(requestRunner);

            // Start processing
            process.execute();

        } catch (Exception e) {
            // Without a response channel the error cannot be reported remotely
            if (sender == null) {
                // With no sender, the exception propagates to the caller unchanged.
                throw e;
            }
            sender.send(generateExceptionMessage(e));
            sender.close();

            // Close inputs so pending readers see the end of data
            if (inputs != null) {
                // Closing every input here ensures their queues get end markers even when the
                // process failed.
                for (RemoteStageInput input : inputs) {
                    input.close();
                }
            }
        } finally {
            if (future != null) {
                // Waits until the receiver has reached the end of the request stream, even after
                // an error. If the receiver failed, get throws an ExecutionException out of call.
                count = future.get();
            }
            if (sender != null) {
                sender.close();
            }

            if (log.isDebugEnabled()) {
                log.debug("Finished id=" + startRequest.getRequestId() + ", count=" + count);
            }

        }

        return count;

    }

    private ExceptionMessage generateExceptionMessage(Throwable throwable) {
        if (log.isDebugEnabled()) {
            log.debug(throwable);
        }

        // Only the root cause is reported, so outer wrapping exceptions are dropped: a
        // MicroFlowException wrapping an IOException sends the IOException's message and frames.
        Throwable rootCause = ThrowableUtil.getRootCause(throwable);
        String message = rootCause.getMessage();
        StringBuilder stackTrace = new StringBuilder();
        for (StackTraceElement element : rootCause.getStackTrace()) {
            // Each stack frame is written on its own line.
            stackTrace.append(element.toString());
            stackTrace.append('\n');
        }

        return new ExceptionMessage(message, stackTrace.toString());
    }

}
