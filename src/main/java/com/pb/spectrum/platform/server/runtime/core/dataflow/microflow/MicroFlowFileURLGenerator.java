/*
 * Builds an HTTP URL on the local host at which a micro-flow file is served, keyed by flow, stage
 * and request IDs plus the file name.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class MicroFlowFileURLGenerator implements URLGenerator {

    private static final String HTTP_PORT_PROPERTY = "spectrum.http.port";
    private static final String DEFAULT_HTTP_PORT = "8080";
    private static final String MICRO_FLOW_JAXRS_PATH = "/managers/PlatformConfiguration/microflowdata/";
    @Override
    public URL generate(MicroFlowFile microFlowFile) throws MicroFlowException {
        try {
            StringBuilder path = new StringBuilder();
            // Only the file's simple name is used, not its directory. For example, flow "f1",
            // stage "s2", request "r3" and file "/tmp/out.dat" give
            // "/managers/PlatformConfiguration/microflowdata/f1/s2/r3/out.dat".
            path.append(MICRO_FLOW_JAXRS_PATH)
                    .append(microFlowFile.getFlowId()).append("/")
                    .append(microFlowFile.getStageId()).append("/")
                    .append(microFlowFile.getRequestId()).append("/")
                    .append(microFlowFile.getFile().getName());
            String host = InetAddress.getLocalHost().getHostName();
            // The port falls back to 8080 when the property is unset. A non-numeric value throws
            // NumberFormatException, which the catch below does not cover.
            int port = Integer.valueOf(System.getProperty(HTTP_PORT_PROPERTY, DEFAULT_HTTP_PORT));
            return new URL("http", host, port, path.toString());
        } catch (UnknownHostException | MalformedURLException e) {
            throw new MicroFlowException(e);
        }
    }
}
