/*
 * Opens esfile URLs for the URL stream machinery. It looks up the file server for the URL, lets
 * that server rewrite the URL through preprocessUrl, and takes the stream connection for the
 * rewritten URL. The result is wrapped in an ESFileURLConnection and is already connected when
 * returned.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@StreamProtocolHandler(protocol = Handler.PROTOCOL)
public class Handler extends URLStreamHandler
{
    public static final String PROTOCOL = "esfile";

    private static Log log = LogFactory.getLog(Handler.class);

    private FileServerRuntimeManager fileServerRuntimeManager;

    public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager)
    {
        this.fileServerRuntimeManager = fileServerRuntimeManager;
    }

    @SystemMethod
    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        if (log.isDebugEnabled())
        {
            log.debug("URL: " + url);
        }

        FileServer fileServer = fileServerRuntimeManager.getFileServer(url);

        // now preprocess
        URL connectableURL = fileServer.preprocessUrl(url);

        StreamConnection streamConnection = fileServer.getStreamConnection(connectableURL);


        boolean append = false;

        // Append mode is read from the original URL's query, not the rewritten one, by plain
        // substring match: append=true anywhere in the query sets it, while append=TRUE does not.
        String queryString = url.getQuery();
        if (queryString != null)
        {
            append = queryString.contains("append=true");
        }

        URLConnection urlConnection = new ESFileURLConnection(streamConnection, append);
        urlConnection.connect();

        return urlConnection;
    }

	
}
