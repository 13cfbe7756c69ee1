/*
 * Splits a stream of written records into files of about batchSize records and submits each
 * finished file to the MicroFlowExecutor as a numbered request. A file is opened lazily on the
 * first write. reset closes the file and submits it, then opens the next one under a fresh random
 * request id unless the output is closed. When a group field is set, a batch is cut only where
 * that field's value changes, so records that share a value stay in one file. close submits the
 * last file and tells the executor that no more requests will come.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.URLGenerator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowFileFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.OutputStreamDataMapOutputFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BatchedDataMapOutput implements DataMapOutput {

  private static final Log log = LogFactory.getLog(BatchedDataMapOutput.class);

  private String flowId;
  private String stageId;
  private int batchSize;
  private String groupFieldName;
  private MicroFlowFileFactory microFlowFileFactory;
  private OutputStreamDataMapOutputFactory dataMapOutputFactory;
  private MicroFlowExecutor microFlowExecutor;
  private URLGenerator urlGenerator;
  private boolean closed = false;
  /**
   * count is the number of records in the current file; index is the sequence number for the next
   * submitted request, starting at 0.
   */
  private int count, index = 0;
  private Object currentGroupValue;
  private MicroFlowFile currentMicroFlowFile;
  private DataMapOutput dataMapOutput;

  public BatchedDataMapOutput(String flowId, String stageId, int batchSize, String groupFieldName,
      MicroFlowFileFactory microFlowFileFactory,
      OutputStreamDataMapOutputFactory dataMapOutputFactory, MicroFlowExecutor microFlowExecutor,
      URLGenerator urlGenerator) {

    this.flowId = flowId;
    this.stageId = stageId;
    this.batchSize = batchSize;
    this.groupFieldName = groupFieldName;
    this.microFlowFileFactory = microFlowFileFactory;
    this.dataMapOutputFactory = dataMapOutputFactory;
    this.microFlowExecutor = microFlowExecutor;
    this.urlGenerator = urlGenerator;
  }


  @Override
  public void write(DataMap dataMap) {
    if (dataMap == null) {
      throw new IllegalArgumentException("dataMap cannot be null");
    }
    if (closed) {
      throw new IllegalStateException("BatchedDataMapWriter is already closed");
    }
    try {
      if (currentMicroFlowFile == null) {
        MicroFlowIdentifier identifier = createIdentifier();
        currentMicroFlowFile = microFlowFileFactory.createFile(identifier, false);
        dataMapOutput = dataMapOutputFactory.create(currentMicroFlowFile.getURL());
      }

      // Without grouping, with batchSize 3, records 1 to 3 fill the first file and record 4
      // triggers reset before it is written, so every file except the last holds exactly batchSize
      // records.
      if (groupFieldName == null || "".equals(groupFieldName)) {
        if (count >= batchSize) {
          reset();
        }
      } else {
        // With grouping, batchSize 2 and values A, A, A, B, the third A still joins the full batch
        // because it matches the previous value, and only B starts a new file, so a batch can
        // exceed batchSize.
        Object newGroupValue = dataMap.get(groupFieldName);
        if (count >= batchSize) {
          if (!checkEquality(newGroupValue, currentGroupValue)) {
            reset();
          }
        }
        currentGroupValue = newGroupValue;
      }
      ++count;
      dataMapOutput.write(dataMap);
    } catch (MalformedURLException e) {
      throw new DataMapIOException(e);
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
    // Set before reset so that reset submits the last file without opening a new, empty one.
    // With no row written there is no file to submit.
    closed = true;
    if (currentMicroFlowFile != null) {
      reset();
    }
    // Lets the executor's receive return null once every submitted request has been answered.
    microFlowExecutor.sendingComplete();
  }

  private void reset() {
    try {
      count = 0;
      if (dataMapOutput != null) {
        dataMapOutput.close();
      }

      MicroFlowIdentifier identifier = new MicroFlowIdentifier(currentMicroFlowFile.getFlowId(),
          currentMicroFlowFile.getStageId(), currentMicroFlowFile.getRequestId());

      URL requestURL = urlGenerator.generate(currentMicroFlowFile);
      // index++ numbers the requests 0, 1, 2 in submission order.
      MicroFlowRequest microFlowRequest = new MicroFlowRequest(identifier, index++, requestURL);
      if (log.isDebugEnabled()) {
        log.debug("Submitting MicroFlowRequest: " + microFlowRequest);
      }
      microFlowExecutor.submit(microFlowRequest);

      if (!closed) {
        MicroFlowIdentifier newIdentifier = createIdentifier();
        this.currentMicroFlowFile = microFlowFileFactory.createFile(newIdentifier, false);
        dataMapOutput = dataMapOutputFactory.create(currentMicroFlowFile.getURL());
      }
    } catch (IOException e) {
      throw new DataMapIOException(e);
    }
  }

  private boolean checkEquality(Object newValue, Object oldValue) {
    if (newValue == null) {
      // Two null group values count as equal, so records that lack the field are grouped together.
      return oldValue == null;
    }
    return newValue.equals(oldValue);
  }

  private MicroFlowIdentifier createIdentifier() {
    return new MicroFlowIdentifier(flowId, stageId, UUID.randomUUID().toString());
  }

}
