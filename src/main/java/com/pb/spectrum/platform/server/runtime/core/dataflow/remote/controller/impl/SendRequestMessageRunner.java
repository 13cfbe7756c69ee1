/*
 * Streams one local input to the remote server. It opens a POST stream at the path, wraps it in a
 * batching message sender, and sends each data map read from the input as a DataMapMessage tagged
 * with this runner's index. Once the input's read returns null, it returns how many data maps it
 * sent.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.BatchedRemoteStageMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.DataMapMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.OutputStreamMessageSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageSender;

import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The thread for reading/processing all requests to a remote server.
 */
@SecuredRunnable
public class SendRequestMessageRunner implements Callable<Long> {

    private static final Log log = LogFactory.getLog(SendRequestMessageRunner.class);


    private String id;

    /**
     * Port index stamped on every message; RemoteStageControllerImpl sets it to the input's
     * position in its list.
     */
    private int index;

    private DataMapInput input;

    private StreamingService streamingService;

    private String path;

    /**
     * Stays null if opening the request stream fails, which is why the finally block checks it.
     */
    private RemoteStageMessageSender output;

    public SendRequestMessageRunner(String id,
                                    int index,
                                    DataMapInput input,
                                    StreamingService streamingService,
                                    String path) {
        this.id = id;
        this.index = index;
        this.input = input;
        this.streamingService = streamingService;
        this.path = path;
    }

    /**
     * Loop until there is no more input from the producer writing input to this sender.  Wrap each data map in a
     * DataMapMessage and send to the server.
     */
    @Override
    public Long call() throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Starting id=" + id + ", index=" + index);
        }

        long count = 0;
        try {
            OutputStream requestStream = streamingService.postStream(path).getOutputStream();

            // Messages pass through the batching sender to the stream sender underneath.
            output = new BatchedRemoteStageMessageSender(new OutputStreamMessageSender(requestStream));

            DataMap data = null;
            // The loop ends only when read returns null, so this task runs until its producer
            // stops supplying data.
            while ((data = input.read()) != null) {
                output.send(new DataMapMessage(index, data));
                count++;
            }
            return count;
        } finally {
            if(output != null){
                // Closed on both success and failure; an exception from close replaces any
                // exception already thrown in the try block.
                output.close();
            }
            if(log.isDebugEnabled()){
                log.debug("Finished id=" + id + ", index=" + index + ", count=" + count);
            }
        }

    }



}
