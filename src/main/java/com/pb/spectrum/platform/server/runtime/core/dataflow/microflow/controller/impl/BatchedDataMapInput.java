/*
 * Presents a series of record files, queued one at a time by another thread, as one continuous
 * record input. The controller thread calls add once for each finished batch, then a null or
 * END_REQUEST to finish. The reading thread calls read, which drains the current file and then
 * blocks on the queue for the next one. Each file is closed and deleted once the reader moves past
 * it, and the end request makes read close the input and return null.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.FileHelper;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.InputStreamDataMapInputFactory;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BatchedDataMapInput implements DataMapInput, BatchRequestOutput {

  private static final Log log = LogFactory.getLog(BatchedDataMapInput.class);

  private InputStreamDataMapInputFactory dataMapInputFactory;
  private volatile boolean initialized = false;
  private volatile boolean closed = false;
  private URL currentURL;
  private DataMapInput currentDataMapInput;
  /**
   * The queue is unbounded and thread-safe, so add never blocks the controller, and take in
   * openNextDataMapInput blocks the reader until a request arrives.
   */
  private BlockingQueue<BatchRequest> queue = new LinkedBlockingQueue<BatchRequest>();
  private FileHelper fileHelper;

  public BatchedDataMapInput(InputStreamDataMapInputFactory dataMapInputFactory,
      FileHelper fileHelper) {
    this.dataMapInputFactory = dataMapInputFactory;
    this.fileHelper = fileHelper;
  }

  @Override
  public void add(BatchRequest batchRequest) {
    if (batchRequest != null) {
      queue.add(batchRequest);
    } else {
      queue.add(BatchRequest.END_REQUEST);
    }
  }

  @Override
  public DataMap read() {
    try {
      // Runs on the first call only. It opens the first file, which may block until the controller
      // queues something; if the first request is the end request, the input is closed and read
      // returns null.
      if (currentDataMapInput == null && !initialized) {
        boolean hasData = openNextDataMapInput();
        initialized = true;
        if (!hasData) {
          close();
          return null;
        }
      }

      DataMap dataMap = currentDataMapInput.read();

      // An empty file is skipped: the loop keeps opening the next queued file until one yields a
      // record or the end request arrives.
      if (dataMap == null) {
        while (true) {
          if (!openNextDataMapInput()) {
            close();
            return null;
          }
          dataMap = currentDataMapInput.read();
          if (dataMap != null) {
            return dataMap;
          }
        }
      } else {
        return dataMap;
      }
    } catch (InterruptedException e) {
      throw new DataflowRuntimeException(e);
    } catch (IOException e) {
      throw new DataflowRuntimeException(e);
    }
  }

  @Override
  public void close() {
    if (closed) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Closing");
    }
    closed = true;
    if (currentDataMapInput != null) {
      currentDataMapInput.close();
    }
  }

  private boolean openNextDataMapInput() throws InterruptedException, IOException {
    Monitor monitor = MonitorFactory.start("BatchedDataMapInput.openNextDataMapInput");
    try {
    if (currentDataMapInput != null) {
      currentDataMapInput.close();
    }

    // The file just finished is deleted before the wait for the next request.
    if (currentURL != null) {
      fileHelper.deleteFile(currentURL);
    }

    BatchRequest batchRequest = queue.take();
    // BatchRequest does not override equals, so this is an identity check against the shared
    // sentinel.
    if (batchRequest.equals(BatchRequest.END_REQUEST)) {
      return false;
    }
    if (log.isDebugEnabled()) {
      log.debug("Retrieved next request: " + batchRequest);
    }
    currentDataMapInput = dataMapInputFactory.create(batchRequest.getUrl());
    // Failed batches carry status fields, and wrapping the input adds them to every record read
    // from that file.
    if (batchRequest.getAugmentedData() != null) {
      currentDataMapInput = new AugmentingDataMapInput(currentDataMapInput,
          batchRequest.getAugmentedData());
    }
    currentURL = batchRequest.getUrl();
    return true;
    } finally {
      monitor.stop();
    }
  }
}
