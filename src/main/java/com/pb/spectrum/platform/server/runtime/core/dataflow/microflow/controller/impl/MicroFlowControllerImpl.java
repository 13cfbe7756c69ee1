/*
 * Runs one stage as a series of microflow requests and routes the results back to the stage's
 * outputs. Startup starts one pooled thread that copies the stage input into a
 * BatchedDataMapOutput, which batches records into files and submits requests. It also starts one
 * thread per output that reads a BatchedDataMapInput into that output. The calling thread then
 * loops on the executor's responses and queues each result file to the matching
 * BatchedDataMapInput. Shutdown ends every queue, waits for all threads and rethrows the first
 * failure. Per-call state is kept in fields, so concurrent calls to execute on one instance would
 * overwrite each other's state.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ExceptionHandler;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.NullResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.URLGenerator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.InputRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowCancelMonitor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowController;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowFileFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.FileHelper;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.InputStreamDataMapInputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.OutputStreamDataMapOutputFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MicroFlowControllerImpl implements MicroFlowController {

  private static final Log log = LogFactory.getLog(MicroFlowController.class);

  private MicroFlowFileFactory microFlowFileFactory;
  private InputStreamDataMapInputFactory inputStreamDataMapInputFactory;
  private OutputStreamDataMapOutputFactory outputStreamDataMapOutputFactory;
  private MicroFlowRuntimePublisher microFlowRuntimePublisher;
  private MicroFlowExecutor microFlowExecutor;
  private URLGenerator urlGenerator;
  private ExceptionHandler exceptionHandler;
  /**
   * A cached pool gives each submitted runner (one input runner plus one per output) its own
   * thread and reuses idle threads across calls.
   */
  private ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(
      "Dataflow-MFController"));
  private FileHelper fileHelper;
  /**
   * Holds the first failure seen while handling responses; later failures are ignored, so the
   * first one is what shutdownController throws.
   */
  private MicroFlowException exception;

  private List<Future<Long>> futures;
  private InputRunner inputRunner;
  /**
   * Index i receives the output files at position i of each successful response; index 0 also
   * receives failed batches.
   */
  private List<BatchRequestOutput> batchRequestOutputs;

  public MicroFlowControllerImpl(MicroFlowFileFactory microFlowFileFactory,
      InputStreamDataMapInputFactory inputStreamDataMapInputFactory,
      OutputStreamDataMapOutputFactory outputStreamDataMapOutputFactory,
      MicroFlowExecutor microFlowExecutor, URLGenerator urlGenerator, FileHelper fileHelper,
      MicroFlowRuntimePublisher microFlowRuntimePublisher, ExceptionHandler exceptionHandler) {

    this.microFlowFileFactory = microFlowFileFactory;
    this.inputStreamDataMapInputFactory = inputStreamDataMapInputFactory;
    this.outputStreamDataMapOutputFactory = outputStreamDataMapOutputFactory;
    this.microFlowRuntimePublisher = microFlowRuntimePublisher;
    this.microFlowExecutor = microFlowExecutor;
    this.urlGenerator = urlGenerator;
    this.fileHelper = fileHelper;
    this.exceptionHandler = exceptionHandler;
  }

  @Override
  public void execute(String correlationId, String flowId, String stageId, int batchSize,
      String groupFieldName, DataMapInput dataMapInput, List<DataMapOutput> dataMapOutputs,
      MicroFlowCancelMonitor cancelMonitor, boolean failOnMicroFlowException)
      throws MicroFlowException {

    // Startup runs outside the try block, so if it throws, no shutdown is attempted.
    startupController(flowId, stageId, batchSize, groupFieldName, dataMapInput, dataMapOutputs);
    try {
      handleResponses(correlationId, cancelMonitor, failOnMicroFlowException);
    } finally {
      shutdownController();
    }
  }

  private void startupController(String flowId, String stageId, int batchSize,
      String groupFieldName, DataMapInput dataMapInput, List<DataMapOutput> dataMapOutputs) {
    exception = null;
    futures = new ArrayList<Future<Long>>();

    Monitor startupMonitor = MonitorFactory.start("MicroFlowController.startup");

    DataMapOutput inDataMapOutput = new BatchedDataMapOutput(flowId, stageId, batchSize,
        groupFieldName, microFlowFileFactory, outputStreamDataMapOutputFactory, microFlowExecutor,
        urlGenerator);
    // This runner is the one told to cancel when the flow fails or is cancelled.
    inputRunner = new InputRunner("InputRunner:" + stageId, dataMapInput, inDataMapOutput,
        exceptionHandler);
    futures.add(executor.submit(inputRunner));

    batchRequestOutputs = new ArrayList<BatchRequestOutput>();
    for (DataMapOutput dataMapOutput : dataMapOutputs) {
      BatchedDataMapInput outDataMapInput = new BatchedDataMapInput(inputStreamDataMapInputFactory,
          fileHelper);
      batchRequestOutputs.add(outDataMapInput);

      InputRunner outputRunner = new InputRunner("OutputRunner:" + stageId, outDataMapInput,
          dataMapOutput, exceptionHandler);
      futures.add(executor.submit(outputRunner));
    }

    startupMonitor.stop();
  }

  private void handleResponses(String correlationId, MicroFlowCancelMonitor cancelMonitor,
      boolean failOnMicroFlowException) {

    MicroFlowResponse response;
    boolean sentCancelledMessage = false;
    // Loops until the executor reports that sending is complete and every request has been
    // answered.
    while ((response = microFlowExecutor.receive()) != null) {
      try {
        handleResponse(response, failOnMicroFlowException);
      } catch (MicroFlowException e) {
        if (exception == null) {
          exception = e;
        }
      } catch (Throwable e) {
        if (exception == null) {
          exception = new MicroFlowException(e);
        }
      }

      // Cancellation is sent only once: the input runner is told to stop, and the runtime
      // publisher is asked to cancel the flow by its correlation id.
      if ((exception != null || cancelMonitor.isCancelled()) && !sentCancelledMessage) {
        if (log.isDebugEnabled()) {
          log.debug("Cancelling flow correlationId=" + correlationId);
        }

        inputRunner.cancel();
        microFlowRuntimePublisher.cancelFlow(correlationId);
        sentCancelledMessage = true;
      }
    }
  }

  private void handleResponse(MicroFlowResponse response, boolean failOnMicroFlowException)
      throws IOException {
    Monitor responseMonitor = MonitorFactory.start("MicroFlowController.handleResponse");
    try {
      // A NullResponse carries no result and is only logged; the finally block still runs for it.
      if (response instanceof NullResponse == true) {
        if (log.isDebugEnabled()) {
          log.debug("Received NullResponse: " + response);
        }
        return;
      } else if (response.getException() != null) {
        handleFailedResponse(response, failOnMicroFlowException);
      } else {
        handleSuccessResponse(response);
      }
    } finally {
      // The request's input file is deleted whether the response succeeded or failed, and a failed
      // delete is only logged, so it cannot hide the outcome of the response.
      try {
        this.fileHelper.deleteFile(response.getInputUrl());
      } catch (IOException e) {
        log.warn("Unable to delete file: " + response.getInputUrl());
        if (log.isDebugEnabled()) {
          log.debug(e);
        }
      }

      responseMonitor.stop();
    }
  }

  private void handleSuccessResponse(MicroFlowResponse response) {
    int i = 0;
    // Output URLs are matched to outputs by position: the first URL goes to output 0, the second
    // to output 1, and so on.
    for (URL url : response.getOutputUrls()) {
      this.batchRequestOutputs.get(i++).add(new BatchRequest(url));
    }
  }

  private void handleFailedResponse(MicroFlowResponse response, boolean failOnMicroFlowException)
      throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("Cause:" + response.getException().getCauseStackTrace());
    }
    // With failOnMicroFlowException set, the response's exception is thrown to handleResponses,
    // which records it and triggers cancellation.
    if (failOnMicroFlowException) {
      throw response.getException();
    }

    // Otherwise the batch's input records are copied unchanged into a new output file, so they
    // still reach the first output.
    MicroFlowFile inputFile = microFlowFileFactory.getFile(response.getIdentifier(),
        getNameOfFile(response.getInputUrl()));
    MicroFlowFile newOutputFile = microFlowFileFactory.createFile(response.getIdentifier(), true);

    File output = newOutputFile.getFile();
    File input = inputFile.getFile();
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(input));
      outputStream = new BufferedOutputStream(new FileOutputStream(output));
      IOUtils.copy(inputStream, outputStream);
    } finally {
      IOUtils.closeQuietly(inputStream);
      IOUtils.closeQuietly(outputStream);
    }
    // These fields are attached to the batch request, and BatchedDataMapInput adds them to every
    // copied record, marking each as failed with the runtime agent id and the cause.
    Map<String, Object> statusData = new HashMap<String, Object>();
    statusData.put("Status", "F");
    statusData.put("Status.Code", "MicroFlowFailed");
    statusData.put("Status.Description",
        "MicroFlow failed on " + response.getRuntimeAgentId() + ", cause: "
            + response.getException().getCauseStackTrace());

    BatchRequest newBatchRequest = new BatchRequest(newOutputFile.getURL(), statusData);
    this.batchRequestOutputs.get(0).add(newBatchRequest);
  }

  private void shutdownController() {
    Monitor shutdownMonitor = MonitorFactory.start("MicroFlowController.shutdown");

    // Every output queue gets the end request, so each output runner's read eventually returns
    // null; requests queued earlier are still read first.
    for (BatchRequestOutput batchRequestOutput : batchRequestOutputs) {
      batchRequestOutput.add(BatchRequest.END_REQUEST);
    }

    try {
      if (log.isDebugEnabled()) {
        log.debug("Notifying executor that sending is complete");
      }
      // Sending is also marked complete here, so the executor refuses further submits even if the
      // batched output was never closed.
      microFlowExecutor.sendingComplete();

      if (log.isDebugEnabled()) {
        log.debug("Waiting for latch");
      }
      // Waits for the input runner and every output runner; the first runner failure ends the wait
      // and is thrown with its cause wrapped.
      for (Future<Long> future : futures) {
        future.get();
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored, and the remaining runners are not waited for.
      Thread.currentThread().interrupt();
      if (log.isDebugEnabled()) {
        log.debug("Exception while awaiting completion", e);
      }
    } catch (ExecutionException e) {
      throw new MicroFlowException(e.getCause());
    } finally {
      shutdownMonitor.stop();

      if (log.isDebugEnabled()) {
        log.debug("Finished");
      }
      // A recorded response failure is thrown from finally, so it replaces any exception thrown by
      // the catch above.
      if (exception != null) {
        throw exception;
      }
    }
  }

  private String getNameOfFile(URL url) {
    String path = url.getPath();
    int lastSlash = path.lastIndexOf('/');
    // The leading slash is kept: a path of /tmp/mf/abc.dat gives /abc.dat, and a path with no
    // slash is returned whole.
    return (lastSlash >= 0) ? path.substring(lastSlash) : path;
  }
}
