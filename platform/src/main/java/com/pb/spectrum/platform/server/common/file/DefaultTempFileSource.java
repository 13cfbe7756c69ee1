package com.pb.spectrum.platform.server.common.file;

import java.io.File;
import java.io.IOException;

/** Makes temporary files in a folder (the JVM's temp folder when none is given). */
public class DefaultTempFileSource implements TempFileSource {
    private final File directory;

    public DefaultTempFileSource(File directory) {
        this.directory = directory;
    }

    @Override
    public File createTempFile(String prefix, String suffix) throws IOException {
        String safePrefix = prefix == null || prefix.length() < 3 ? "tmp" + (prefix == null ? "" : prefix) : prefix;
        File file = File.createTempFile(safePrefix, suffix, directory);
        file.deleteOnExit();
        return file;
    }
}
