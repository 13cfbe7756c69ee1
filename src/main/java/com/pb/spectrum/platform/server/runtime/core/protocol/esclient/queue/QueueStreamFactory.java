/*
 * Opens esclient stream URLs by looking up, or registering, a cluster-cache entry for the URL
 * path, then using the entry's recorded agent to decide whether the stream is served in this
 * runtime or fetched from another one. Local streams come from a LocalStreamFactory built in
 * start(), so the queue size and timeout setters must run before start(), and start() must run
 * before any stream is opened. Local streams are wrapped so that closing them lowers the entry's
 * reference count through closeCached, which removes the entry once both ends are closed. Remote
 * streams go through RemoteStreamFactory and never touch the count.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.queue;

import com.g1.cdq.util.net.URLUtil;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.platform.server.common.streaming.StreamingServiceFactory;
import com.pb.spectrum.platform.server.runtime.core.platform.PlatformRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.StreamFactory;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueStreamFactory implements StreamFactory
{
    private static final Log log = LogFactory.getLog(QueueStreamFactory.class);

    /**
     * 65 * 1024 = 66560; passed to the LocalStreamFactory unless setQueueSize changes it before
     * start().
     */
    private static final int DEFAULT_QUEUE_SIZE = 65 * 1024;
    private static final int DEFAULT_TIMEOUT = -1;
    /**
     * getEntry polls the cache at most this many times, one second apart, so a missing id fails
     * after about five seconds.
     */
    private static final int CACHE_RETRIES = 5;

    private int queueSize = DEFAULT_QUEUE_SIZE;
    private int timeout = DEFAULT_TIMEOUT;
    private LocalStreamFactory localStreamFactory;
    private RemoteStreamFactory remoteStreamFactory;
    private PlatformRuntimeManager platformRuntimeManager;
    private EntityCache<String, ESClientEntry> esclientCache;

    public QueueStreamFactory(StreamingServiceFactory streamingServiceFactory) throws UnknownHostException
    {
        this.remoteStreamFactory = new RemoteStreamFactory(streamingServiceFactory);
    }

    public void start()
    {
        // Reads queueSize and timeout at this moment; setter calls made later do not affect the
        // factory already built.
        this.localStreamFactory = new LocalStreamFactory(queueSize, timeout);
    }

    public void setPlatformRuntimeManager(PlatformRuntimeManager platformRuntimeManager)
    {
        this.platformRuntimeManager = platformRuntimeManager;
    }

    public void setEsclientCache(EntityCache<String, ESClientEntry> esclientCache)
    {
        this.esclientCache = esclientCache;
    }

    public void setQueueSize(int queueSize)
    {
        this.queueSize = queueSize;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    @Override
    public InputStream createInputStream(URL esclientUrl) throws IOException
    {
        String id = getStreamId(esclientUrl);
        // Without a register parameter the caller registers the id; only an explicit register
        // value other than true makes it wait for an existing entry.
        boolean register = isRegister(esclientUrl);
        ESClientEntry clientEntry = null;
        if (register)
        {
            clientEntry = registerId(id);
        }
        else
        {
            clientEntry = getEntry(id);
        }

        InputStream istream = null;

        // The entry's agent decides the side, not the caller, so an entry registered by this
        // runtime yields a local queue stream even on a later non-registering lookup.
        if (isLocal(clientEntry))
        {
            istream = new CacheInputStream(id, localStreamFactory.createInputStream(id));
        }
        else
        {
            istream = remoteStreamFactory.createInputStream(clientEntry);
        }
        return istream;
    }

    @Override
    public OutputStream createOutputStream(URL esclientUrl) throws IOException
    {
        String id = getStreamId(esclientUrl);
        boolean register = isRegister(esclientUrl);
        ESClientEntry clientEntry = null;
        if (register)
        {
            clientEntry = registerId(id);
        }
        else
        {
            clientEntry = getEntry(id);
        }

        OutputStream ostream = null;

        if (isLocal(clientEntry))
        {
            ostream = new CacheOutputStream(id, localStreamFactory.createOutputStream(id));
        }
        else
        {
            ostream = remoteStreamFactory.createOutputStream(clientEntry);
        }
        return ostream;
    }

    private ESClientEntry registerId(String id)
    {
        ESClientEntry clientEntry = null;
        // An existing entry is returned unchanged, so the agent that registered the id first stays
        // its owner and a second registration does not reset the reference count.
        if ((clientEntry = esclientCache.get(id)) == null)
        {
            clientEntry = new ESClientEntry(id, platformRuntimeManager.getAgentRuntimeIdentifier());
            esclientCache.put(clientEntry);
            if(log.isDebugEnabled())
            {
                log.debug("Registered stream entry: " + clientEntry);
            }
        }
        return clientEntry;
    }

    private ESClientEntry getEntry(String id)
    {
        ESClientEntry clientEntry = null;
        int count = 0;
        // An interrupt during sleep restores the interrupt flag and still counts as an attempt;
        // later sleeps then throw at once, so the remaining retries pass without waiting.
        while ((clientEntry = esclientCache.get(id)) == null && count < CACHE_RETRIES)
        {
            try
            {
                count++;
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        if (clientEntry == null)
        {
            throw new IllegalStateException("Unregistered streamId=" + id);
        }

        return clientEntry;
    }

    /**
     * Synchronized so the read, decrement and write-back of one entry's count from the input and
     * output ends of a stream do not interleave within this factory.
     */
    private synchronized void closeCached(Cached cached)
    {
        ESClientEntry clientEntry = esclientCache.get(cached.getId());
        if(log.isDebugEnabled())
        {
            log.debug("Closing cached entry: " 
                    + (clientEntry != null ? clientEntry : "null entry for id=" + cached.getId()));
        }
        if (clientEntry != null)
        {
            // The first close leaves a count of 1 and writes the entry back so the cache keeps the
            // lowered count; the second close reaches 0 and removes the id.
            if (clientEntry.close())
            {
                esclientCache.remove(cached.getId());
                if(log.isDebugEnabled())
                {
                    log.debug("Removed cached entry: " + clientEntry);
                }
            }
            else
            {
                esclientCache.put(clientEntry);
            }
        }
    }

    private boolean isLocal(ESClientEntry clientEntry)
    {
        boolean isLocal = clientEntry.getAgentIdentifier().equals(
                platformRuntimeManager.getAgentRuntimeIdentifier());
        return isLocal;
    }

    private String getStreamId(URL esclientUrl)
    {
        // Only the path is used as the id, so the query string holding the register flag is not
        // part of it; for a path of /job1 the id is /job1.
        return esclientUrl.getPath();
    }

    private Boolean isRegister(URL esclientUrl)
    {
        Map<String, String> params = URLUtil.getQueryParams(esclientUrl);
        // Examples: no register key gives true, register=true gives true, and register=false or
        // register=yes gives false.
        return !params.containsKey("register") || Boolean.parseBoolean(params.get("register"));
    }

    private class CacheInputStream extends FilterInputStream implements Cached
    {
        private String streamId;
        private boolean closed;

        CacheInputStream(String streamId, InputStream in)
        {
            super(in);
            this.streamId = streamId;
        }

        @Override
        public void close() throws IOException
        {
            // The closed flag keeps a repeated close() from lowering the shared reference count
            // twice for the same stream end.
            if (!closed)
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Closing input: " + streamId);
                }
                QueueStreamFactory.this.closeCached(this);
                super.close();
            }
            closed = true;
        }

        @Override
        public String getId()
        {
            return this.streamId;
        }
    }

    private class CacheOutputStream extends FilterOutputStream implements Cached
    {
        private String streamId;
        private boolean closed = false;

        CacheOutputStream(String streamId, OutputStream out)
        {
            super(out);
            this.streamId = streamId;
        }

        @Override
        public void close() throws IOException
        {
            if (!closed)
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Closing output: " + streamId);
                }
                QueueStreamFactory.this.closeCached(this);
                super.close();
            }
            closed = true;
        }

        @Override
        public String getId()
        {
            return this.streamId;
        }
    }

    /**
     * Lets closeCached read the stream id from either wrapper type.
     */
    private static interface Cached
    {
        String getId();
    }
}
