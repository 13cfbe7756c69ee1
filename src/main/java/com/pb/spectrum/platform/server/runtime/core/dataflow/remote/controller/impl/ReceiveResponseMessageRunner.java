/*
 * Reads the response stream of one remote stage call and dispatches each decoded message locally:
 * data maps go to output ports by index, report data to the Report, resource bundle bytes to
 * bundle output streams, and remote errors to the ExceptionHandler. call opens the stream at the
 * path and loops until the receiver returns null, and composite messages recurse through the same
 * dispatch. Bundle streams are opened on first use, cached per bundle and stream name, and closed
 * when call ends, whether it ends normally, by abort or by exception.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.remote.controller.impl;

import com.g1.dcg.stage.Report;
import com.g1.dcg.stage.ResourceBundle;
import com.g1.dcg.stage.ResourceBundleFactory;
import com.g1.dcg.stage.ResourceBundlesNotSupportedException;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.config.api.dataflow.remote.RemoteStageException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.AbortedException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.CompositeRemoteStageMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.DataMapMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ExceptionMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.InputStreamMessageReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.RemoteStageMessageReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ReportDataMessage;
import com.pb.spectrum.platform.server.runtime.core.dataflow.remote.ResourceBundleDataMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The thread for reading/processing all responses from a remote server.
 */
@SecuredRunnable
public class ReceiveResponseMessageRunner implements Callable<Long> {

    private static final Log log = LogFactory.getLog(ReceiveResponseMessageRunner.class);


    /**
     * Correlation id, used here only in debug log lines.
     */
    private String id;

    /**
     * Output ports, chosen by the port index each DataMapMessage carries.
     */
    private List<DataMapOutput> outputs;

    private StreamingService streamingService;

    /**
     * Path handed to StreamingService.getStream to open the response stream.
     */
    private String path;


    private ExceptionHandler exceptionHandler;

    private Report reportInterface;

    private ResourceBundleFactory resourceBundleFactory;

    /**
     * Bundle streams keyed by bundle name and type joined with a dot; filled by getOutputStream
     * and closed by closeResourceBundles once call ends.
     */
    private Map<String, ResourceBundleStreams> resourceBundles;

    /**
     * Class loader handed to the message receiver that decodes the response stream.
     */
    private ClassLoader cl;

    public ReceiveResponseMessageRunner(String id,
                                        List<DataMapOutput> outputs,
                                        StreamingService streamingService,
                                        String path,
                                        ExceptionHandler exceptionHandler,
                                        Report reportInterface,
                                        ResourceBundleFactory resourceBundleFactory,
                                        ClassLoader cl) {
        this.id = id;
        this.outputs = outputs;
        this.streamingService = streamingService;
        this.exceptionHandler = exceptionHandler;
        this.path = path;
        this.reportInterface = reportInterface;
        this.resourceBundleFactory = resourceBundleFactory;
        this.resourceBundles = new HashMap<String, ResourceBundleStreams>();//bundleName+type,stream
        this.cl = cl;
    }


    @Override
    public Long call() throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Starting id=" + id);
        }

        // Counts top-level messages only, so a composite message adds one however many children it
        // holds.
        long count = 0;
        try {
            InputStream responseStream = streamingService.getStream(path).getInputStream();
            RemoteStageMessageReceiver receiver = new InputStreamMessageReceiver(responseStream, cl);
            RemoteStageMessage msg = null;
            // A null from receive ends the loop; any exception other than AbortedException leaves
            // call after the finally block runs.
            while ((msg = receiver.receive()) != null) {
                handleMessage(msg);
                count++;
            }
        } catch (AbortedException e) {

            //discard
        } finally {
            // Runs on every exit path, so bundle streams opened so far are closed even after an
            // abort or a failure.
            closeResourceBundles();


            if (log.isDebugEnabled()) {
                log.debug("Finished id=" + id + ", count=" + count);
            }
        }
        // After an AbortedException, the number of messages handled before the abort is returned.
        return count;
    }

    /**
     * Closes the streams each cached bundle opened; the map itself is not cleared.
     */
    private void closeResourceBundles() {
        for (ResourceBundleStreams rbs : resourceBundles.values()) {
            rbs.close();
        }

    }


    /**
     * Chooses a handler by the message's runtime type; a message of any other type is ignored but
     * still counted by call. Any exception from a handler is wrapped in RemoteStageException, so a
     * failing child of a composite arrives wrapped once per nesting level.
     */
    private void handleMessage(RemoteStageMessage msg) throws RemoteStageException {
        try {
            if (msg instanceof DataMapMessage) {
                handleDataMapMessage((DataMapMessage) msg);
            } else if (msg instanceof ExceptionMessage) {
                handleExceptionMessage((ExceptionMessage) msg);
            } else if (msg instanceof CompositeRemoteStageMessage) {
                handleCompositeMessage((CompositeRemoteStageMessage) msg);
            } else if (msg instanceof ReportDataMessage) {
                handleReportDataMessage((ReportDataMessage) msg);
            } else if (msg instanceof ResourceBundleDataMessage) {
                handleResourceBundleDataMessage((ResourceBundleDataMessage) msg);
            }
        } catch (Exception e) {
            throw new RemoteStageException(e);
        }
    }


    private void handleReportDataMessage(ReportDataMessage msg) {
        this.reportInterface.storeData(msg.getTableName(), msg.getData());
    }


    /**
     * Each child goes back through handleMessage, so nested composites are unwrapped depth first,
     * in list order.
     */
    private void handleCompositeMessage(CompositeRemoteStageMessage msg) throws RemoteStageException {
        for (RemoteStageMessage childMessage : msg.getMessages()) {
            handleMessage(childMessage);
        }
    }

    /**
     * Only the remote message text is passed on; the remote stack trace appears only in the debug
     * log.
     */
    private void handleExceptionMessage(ExceptionMessage msg) throws RemoteStageException {
        if (log.isDebugEnabled()) {
            log.debug("RemoteStageException:\n" + msg.getStacktrace());
        }
        exceptionHandler.handleException("ExceptionMessage",
                new RemoteStageException(msg.getMessage()));
    }

    private void handleDataMapMessage(DataMapMessage msg) {
        // The port index must lie within outputs or List.get throws; for example, port index 1
        // with two outputs writes to the second.
        DataMapOutput output = outputs.get(msg.getPortIndex());
        output.write(msg.getDataMap());
    }

    private void handleResourceBundleDataMessage(ResourceBundleDataMessage msg) throws IOException, ResourceBundlesNotSupportedException {
        OutputStream output = getOutputStream(msg);
        if (log.isDebugEnabled()) {
            log.debug("Writing " + msg);
        }
        // Only the first getSize bytes are written, so the message's byte array may be longer than
        // its payload.
        output.write(msg.getBytes(), 0, msg.getSize());
    }

    private OutputStream getOutputStream(ResourceBundleDataMessage msg) throws IOException, ResourceBundlesNotSupportedException {
        // For example, name "geo" and type "idx" give the key "geo.idx"; the factory creates one
        // bundle per distinct key on first use, and later messages with that key reuse it.
        String key = msg.getBundleName() + "." + msg.getBundleType();

        ResourceBundleStreams bundleStreams = resourceBundles.get(key);
        if (bundleStreams == null) {
            bundleStreams = new ResourceBundleStreams(resourceBundleFactory.create(msg.getBundleType(), msg.getBundleName()));
            resourceBundles.put(key, bundleStreams);
        }
        OutputStream output = bundleStreams.getStream(msg.getStreamName());
        return output;
    }

    /**
     * One resource bundle plus the output streams opened on it, keyed by stream name, so repeated
     * chunks for the same stream append to one OutputStream.
     */
    private static class ResourceBundleStreams {
        private ResourceBundle resourceBundle;
        private Map<String, OutputStream> streams;

        ResourceBundleStreams(ResourceBundle resourceBundle) {
            this.streams = new HashMap<String, OutputStream>();
            this.resourceBundle = resourceBundle;
        }

        /**
         * closeQuietly suppresses close errors, so one failing stream does not stop the others
         * from closing.
         */
        void close() {
            for (OutputStream output : streams.values()) {
                IOUtils.closeQuietly(output);
            }
        }

        /**
         * Synchronized so that callers asking for the same name get one shared stream, created
         * through the bundle by the first request.
         */
        synchronized OutputStream getStream(String name) throws IOException {
            OutputStream outputStream = streams.get(name);
            if (outputStream == null) {
                outputStream = resourceBundle.createOutputStream(name);
                streams.put(name, outputStream);
            }
            return outputStream;
        }
    }
}
