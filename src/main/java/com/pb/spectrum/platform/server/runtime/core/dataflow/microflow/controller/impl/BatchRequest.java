/*
 * Carries one batch of records to a reader: the URL of the file that holds them, plus optional
 * field values to add to each record. END_REQUEST has a null URL and is the sentinel that tells a
 * queue consumer that no more batches follow.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import java.net.URL;
import java.util.Map;

public class BatchRequest {

  public static final BatchRequest END_REQUEST = new BatchRequest(null);

  private URL url;
  /**
   * Null when the URL-only constructor is used, and the reader then adds no extra fields.
   */
  private Map<String, Object> augmentedData;

  public BatchRequest(URL url) {
    this.url = url;
  }

  public BatchRequest(URL url, Map<String, Object> augmentedData) {
    this(url);
    this.augmentedData = augmentedData;
  }

  public URL getUrl() {
    return url;
  }

  public Map<String, Object> getAugmentedData() {
    return augmentedData;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("BatchRequest [url=");
    builder.append(url);
    builder.append(", augmentedData=");
    builder.append(augmentedData);
    builder.append("]");
    return builder.toString();
  }
}
