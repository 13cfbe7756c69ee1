/*
 * Contract for creating a temporary file from a prefix and suffix.
 */
package com.pb.spectrum.platform.server.common.file;

import java.io.File;
import java.io.IOException;

/** Makes temporary files. */
public interface TempFileSource {
    File createTempFile(String prefix, String suffix) throws IOException;
}
