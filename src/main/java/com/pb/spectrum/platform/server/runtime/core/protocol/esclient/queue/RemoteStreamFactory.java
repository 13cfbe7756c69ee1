/*
 * Opens a stream that lives on another agent runtime by building a StreamingService client for the
 * host and port recorded in the cache entry. Each call creates and authenticates a new client;
 * nothing is cached or reference-counted here, so closing the returned stream does not change the
 * entry.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.common.streaming.StreamingService;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class RemoteStreamFactory
{
    private static final Log log = LogFactory.getLog(RemoteStreamFactory.class);
    private StreamingServiceFactory streamingServiceFactory;

    RemoteStreamFactory(StreamingServiceFactory streamingServiceFactory)
    {
        this.streamingServiceFactory = streamingServiceFactory;
    }

    public InputStream createInputStream(ESClientEntry clientEntry) throws IOException
    {
        InputStream istream = null;
        if (log.isDebugEnabled())
        {
            log.debug("Creating remote input stream: " + clientEntry);
        }

        AgentRuntimeIdentifier ari = clientEntry.getAgentIdentifier();
        // A fresh client is made on every call from the agent's host and port, and it is
        // authenticated as the system before any stream request is sent.
        StreamingService ssvc = streamingServiceFactory.create(ari.getHost(), ari.getPort(), false);
        SecurityHelper.getInstance().authenticateAsSystem(ssvc);
        if(log.isDebugEnabled())
        {
            log.debug("Getting " + ssvc);
        }
        // The entry id, which is the esclient URL path, names the stream on the remote service;
        // input uses getStream and output uses postStream.
        istream = ssvc.getStream(clientEntry.getId()).getInputStream();

        return istream;
    }

    public OutputStream createOutputStream(ESClientEntry clientEntry) throws IOException
    {
        OutputStream ostream = null;
        if (log.isDebugEnabled())
        {
            log.debug("Creating remote output stream: " + clientEntry);
        }

        AgentRuntimeIdentifier ari = clientEntry.getAgentIdentifier();
        StreamingService ssvc = streamingServiceFactory.create(ari.getHost(), ari.getPort(), false);
        SecurityHelper.getInstance().authenticateAsSystem(ssvc);
        if(log.isDebugEnabled())
        {
            log.debug("Posting " + ssvc);
        }
        ostream = ssvc.postStream(clientEntry.getId()).getOutputStream();

        return ostream;
    }

}
