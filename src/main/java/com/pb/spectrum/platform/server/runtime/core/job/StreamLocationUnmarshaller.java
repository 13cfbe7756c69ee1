/*
 * Reads the encoding, protocol, host, port and path of a stream location from a DOM element and
 * builds a URL from them. Values come from AbstractMarshaller lookups that default to null, or to
 * -1 for the port, when absent.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.g1.cdq.util.xml.AbstractMarshaller;
import com.pb.spectrum.platform.server.common.InetUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

public class StreamLocationUnmarshaller extends AbstractMarshaller
{
    private static final String FILE_PROTOCOL = "file";
    private static final String ENCODING = "//encoding";
    private static final String PROTOCOL = "//protocol";
    private static final String HOST = "//host";
    private static final String PORT = "//port";
    private static final String PATH = "//path";
    
    private Element rootElement;
    
    public StreamLocationUnmarshaller(Element rootElement)
    {
        this.rootElement = rootElement;
    }
    
    public String getEncoding()
    {
        return this.getNodeValue(this.rootElement, ENCODING, null);
    }
    
    /*
     * Forcing all path separators to use / rather than \
     */
    public URL getUrl() throws MalformedURLException
    {
        String path = this.getNodeValue(this.rootElement, PATH, null);
        
        // Without a path there is no location, so null is returned instead of a URL.
        if (path == null)
        {
            return null;
        }
        else
        {
            String protocol = this.getNodeValue(this.rootElement, PROTOCOL, null);
            String host = this.getNodeValue(this.rootElement, HOST, null);
            int port = this.getIntValue(this.rootElement, PORT, -1);
            
            // A missing or empty protocol defaults to file.
            if (protocol == null || protocol.length() == 0)
            {
                protocol = FILE_PROTOCOL;
            };
            
            if (FILE_PROTOCOL.equals(protocol) && InetUtil.isLocal(host))
            {
                host = null;
            };
            
            // Backslashes become slashes; for example, \data\in.csv becomes /data/in.csv.
            path = path.replace('\\', '/');
            
            // A port of -1 tells URL to use the protocol's default port, and a protocol with no
            // handler makes this constructor throw MalformedURLException.
            return new URL(protocol, host, port, path);
        }
    }
}
