/*
 * Gives read and write access to one esclient URL by passing each stream request to a
 * StreamFactory. No stream is opened when the object is built. Each call to getInputStream or
 * getOutputStream asks the factory for a new stream for the stored URL. The connection keeps no
 * reference to the streams it returns, so the caller owns them and must close them.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import com.pb.spectrum.api.fileserver.StreamConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * implementation of StreamConnection to read/write streams for the esclient protocol.
 */
public class ESClientStreamConnection implements StreamConnection {

    private static final Log log = LogFactory.getLog(ESClientStreamConnection.class);
    
    private URL url;
    private StreamFactory streamFactory;
    
    /**
     * Creates a connection for the given url.
     * @param url the url to read/write
     * @param streamFactory the stream factory
     */
    public ESClientStreamConnection(URL url, StreamFactory streamFactory) {
        this.url = url;
        this.streamFactory = streamFactory;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // The level check avoids building the message string, which calls toString, when debug
        // logging is off.
        if (log.isDebugEnabled()) {
            log.debug("getInputStream(): " + this);
        }
        
        // Any IOException from the factory reaches the caller, and the second debug message is
        // then not logged.
        InputStream inputStream = this.streamFactory.createInputStream(this.url);
        
        if (log.isDebugEnabled()) {
            log.debug("got input stream: " + this);
        }
        
        return inputStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("getOutputStream(): " + this);
        }
        
        // Each call yields a fresh stream from the factory; nothing is cached between calls.
        OutputStream outputStream = this.streamFactory.createOutputStream(this.url);
        
        if (log.isDebugEnabled()) {
            log.debug("got output stream: " + this);
        }
        
        return outputStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getUrl() throws IOException {
        return this.url;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example: for the URL esclient:x this returns ESClientStreamConnection [url=esclient:x],
        // the text the debug messages above print.
        builder.append("ESClientStreamConnection [url=").append(this.url).append("]");
        return builder.toString();
    }
}
