/*
 * Serves a local file as the stream connection behind an esfile URL: reads open the file directly,
 * writes first make sure its folder exists, and the URL handed back is the file's own file URL.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import com.pb.spectrum.api.fileserver.StreamConnection;

/**
 * Streams of a file on this server. Writing creates missing parent folders.
 */
public class ESFileLocalStreamConnection implements StreamConnection {

    private final File file;

    public ESFileLocalStreamConnection(File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists; a null parent skips creation, and getAbsoluteFile gives a bare relative name a
        // parent folder.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create directory " + parent);
        }
        return new FileOutputStream(file, append);
    }

    @Override
    public URL getUrl() throws IOException {
        return file.toURI().toURL();
    }

    @Override
    public String toString() {
        return "ESFileLocalStreamConnection [file=" + file + "]";
    }
}
