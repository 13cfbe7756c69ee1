/*
 * Reads remote stage messages from requestURL on an executor thread and feeds each data map into
 * the RemoteStageInput whose list position equals the message's port index. Composite messages are
 * unpacked recursively, so nested batches reach the queues in their original order. When the
 * stream ends or reading fails, the receiver and every input are closed, so readers blocked on
 * those inputs see end of data. call returns the number of data maps delivered.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.executor.impl;

import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.CompositeRemoteStageMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.DataMapMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.InputStreamMessageReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessage;

import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SecuredRunnable
public class ReceiveDataMapMessageRunner implements Callable<Long> {
    private static final Log log = LogFactory.getLog(ReceiveDataMapMessageRunner.class);

    private String id;
    private URL requestURL;
    private List<RemoteStageInput> inputs;
    private long count = 0;
    private ClassLoader cl;

    public ReceiveDataMapMessageRunner(String id, URL requestURL, List<RemoteStageInput> inputs, ClassLoader cl) {
        this.id = id;
        this.requestURL = requestURL;
        this.inputs = inputs;
        this.cl = cl;
    }

    @Override
    public Long call() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Starting id=" + id);
        }
        // The stream is opened inside the try block, so the inputs are closed even if opening
        // fails.
        InputStreamMessageReceiver receiver = null;

        try {
            receiver = new InputStreamMessageReceiver(requestURL.openStream(), cl);
            RemoteStageMessage msg = null;
            // A null from receive marks the end of the request stream and ends the loop normally.
            while ((msg = receiver.receive()) != null) {
                handleMessage(msg);
            }
            return count;
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Finished id=" + id + ", count=" + count);
            }
            // Close the receiver and all inputs, also on error
            if (receiver != null) {
                receiver.close();
            }

            // Closing each input puts its end marker on the queue, which lets the process's source
            // channels finish.
            for (RemoteStageInput queue : inputs) {
                queue.close();
            }
        }
    }
    
    /**
     * Dispatches a message; composite messages are handled recursively.
     */
    private void handleMessage(RemoteStageMessage msg) {
    	if (msg instanceof DataMapMessage) {
    		handleDataMapMessage((DataMapMessage)msg);
    	} else if (msg instanceof CompositeRemoteStageMessage) {
    		handleCompositeMessage((CompositeRemoteStageMessage)msg);
    	}
    }
    
    private void handleCompositeMessage(CompositeRemoteStageMessage msg) {
    	for (RemoteStageMessage childMessage : msg.getMessages()) {
    		handleMessage(childMessage);
    	}
    }
    
    private void handleDataMapMessage(DataMapMessage msg) {
        // The port index is used directly as a list position, so the order of inputs must match
        // the stage's input port order, as createInputs builds it.
        RemoteStageInput input = inputs.get(msg.getPortIndex());
        if (input == null) {
            throw new IllegalStateException("No queue found for port index=" + msg.getPortIndex());
        }
        if (log.isTraceEnabled()) {
            log.trace("Adding data to queue");
        }
        input.add(msg.getDataMap());
        
        // count is raised only after add returns, and only the thread running call touches it.
        count++;
    }   
}
