/*
 * Makes the URL under which another server can fetch a microflow data file.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;

import java.net.URL;

public interface URLGenerator {

    URL generate(MicroFlowFile microFlowFile) throws MicroFlowException;
}
