/*
 * Opens a buffered DataMapOutput for a URL. File URLs are written directly through a
 * FileOutputStream; any other scheme uses the URL connection's output stream.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapOutput;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;

public class OutputStreamDataMapOutputFactory {

    public DataMapOutput create(URL url) throws DataMapIOException {
        try {
            String protocol = url.getProtocol();
            OutputStream outputStream;
            if (protocol.equalsIgnoreCase("file")) {
                // Escaping '+' first keeps literal plus signs, which URLDecoder would otherwise
                // turn into spaces; for example /tmp/a+b%20c becomes /tmp/a+b c.
                String filename = URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8");
                outputStream = new FileOutputStream(filename);
            } else {
                outputStream = url.openConnection().getOutputStream();
            }

            // The buffer sits below the object stream, so the header and records are written in
            // blocks rather than as many small writes.
            return new OutputStreamDataMapOutput(new BufferedOutputStream(outputStream));
        } catch (IOException e) {
            throw new DataMapIOException(e);
        }
    }
}
