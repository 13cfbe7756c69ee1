/*
 * Provides the esclient file server: it claims URLs whose protocol is esclient and serves each one
 * as an ESClientStreamConnection backed by the shared StreamFactory. Stream access is the only
 * supported operation. Connection testing does nothing, URLs pass through unchanged, and both
 * directory listing methods throw UnsupportedOperationException. The StreamFactory must be set
 * before getStreamConnection is called, because each new connection takes the field's current
 * value.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esclient.fileserver;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.ESClientStreamConnection;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.StreamFactory;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * This class implements the FileServer interface for the esclient: protocol. 
 * Streams are read and written through the esclient. Directory operations are not
 * implemented for the esclient protocol.
 */
@StreamServer(name = "esclient", label = "pb.fileservers.esclient.name", isInternal = true)
public class ESClientFileServer implements FileServer {

    /**
     * This is the same string as the name in the StreamServer annotation, and accepts compares URL
     * protocols against it.
     */
    public final static String PROTOCOL = "esclient";
    
    private StreamFactory streamFactory;
    
    /**
     * Configuration method for Spring to set the streamFactory property.
     * 
     * @param streamFactory the streamFactory to set
     */
    public void setStreamFactory(StreamFactory streamFactory) {
        this.streamFactory = streamFactory;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts(URL url) {
        // A null URL yields false instead of an exception. Calling equals on the constant means a
        // null protocol also yields false.
        return url != null && PROTOCOL.equals(url.getProtocol());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void testConnection(URL uri) throws IOException {
        // does not test anything
        return;
    }

    /**
     * Not implemented.
     *
     * @exception UnsupportedOperationException will always be thrown
     */
    @Override
    public List<DirectoryItem> findDirectoryItems(URL url, final String dirname,
                                                  final String filenamePattern)
                                           throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     *
     * @exception UnsupportedOperationException will always be thrown
     */
    @Override
    public List<DirectoryItem> administrativeFindDirectoryItems(URL url,
                                                                final String dirname,
                                                                final String filenamePattern)
                                                         throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StreamConnection getStreamConnection(URL url)
                                                        throws IOException {
        // A new connection object is made on every call, and it opens no stream until one is
        // requested.
        return new ESClientStreamConnection(url, this.streamFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL preprocessUrl(URL url) throws IOException {
        // The URL is returned as given, with no normalisation.
        return url;
    }
}
