/*
 * Builds the response objects a microflow sends back, each tagged with the runtime agent id, the
 * request identifier and the request's input URL. A success response carries one URL per output
 * file, an error response carries the root cause's message and stack text, and a NullResponse
 * carries neither. The agent id stays "<Undefined>" until setPlatformRuntimeManager is called.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.NullResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.URLGenerator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowResponseFactory;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MicroFlowResponseFactoryImpl
    implements MicroFlowResponseFactory
{
    private static final Log log =
        LogFactory.getLog(MicroFlowResponseFactory.class);

    private URLGenerator urlGenerator;

    /**
     * Placeholder used in responses until the platform runtime manager is injected.
     */
    private String runtimeAgentId = "<Undefined>";

    public MicroFlowResponseFactoryImpl()
    {
    }

    public void setUrlGenerator(URLGenerator urlGenerator)
    {
        this.urlGenerator = urlGenerator;
    }

    public void setPlatformRuntimeManager(PlatformRuntimeManager runtimeMgr)
    {
        // Read once at injection time; later changes to the agent runtime identifier are not
        // reflected in responses.
        this.runtimeAgentId = runtimeMgr.getAgentRuntimeIdentifier().getAgentRuntimeId();
    }

    public MicroFlowResponse generateResponse(MicroFlowRequest request, List<MicroFlowFile> outputFiles)
        throws MalformedURLException, UnknownHostException
    {
        return new MicroFlowResponse(
            runtimeAgentId,
            request.getIdentifier(),
            request.getInputUrl(),
            generateOutputURLs(outputFiles));
    }

    public MicroFlowResponse generateResponse(MicroFlowRequest request, Throwable throwable)
    {
        return new MicroFlowResponse(
            runtimeAgentId,
            request.getIdentifier(),
            request.getInputUrl(),
            generateMicroFlowResponseException(throwable));
    }

    /**
     * MicroFlowRunner uses this during cleanup to answer requests that were received but never
     * executed.
     */
    public MicroFlowResponse generateNullResponse(MicroFlowRequest request)
    {
        return new NullResponse(
            runtimeAgentId,
            request.getIdentifier(),
            request.getInputUrl());
    }

    /**
     * If urlGenerator throws for any file, the whole list is abandoned; in MicroFlowProcessImpl
     * that exception is caught and turned into an error response.
     */
    protected List<URL> generateOutputURLs(List<MicroFlowFile> files)
        throws MalformedURLException, UnknownHostException
    {
        List<URL> urls = new ArrayList<URL>();
        for(MicroFlowFile microFlowFile : files)
        {
            URL url = urlGenerator.generate(microFlowFile);
            urls.add(url);
        }
        return urls;
    }

    private MicroFlowResponseException generateMicroFlowResponseException(Throwable throwable)
    {
        if (log.isDebugEnabled()) log.debug(throwable);
        // The root cause is used, so a wrapped failure reports the innermost exception's message,
        // which may be null.
        Throwable rootCause = ThrowableUtil.getRootCause(throwable);
        String message = rootCause.getMessage();
        // Only the root cause's frames are included, one per line with a trailing newline; for
        // example, two frames produce "frameA\nframeB\n".
        StringBuilder stackTrace = new StringBuilder();
        for(StackTraceElement element : rootCause.getStackTrace())
        {
            stackTrace.append(element.toString());
            stackTrace.append('\n');
        }
        return new MicroFlowResponseException(message, stackTrace.toString());
    }
}
