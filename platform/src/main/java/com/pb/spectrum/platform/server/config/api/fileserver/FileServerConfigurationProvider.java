package com.pb.spectrum.platform.server.config.api.fileserver;

import com.pb.spectrum.api.fileserver.FileServerMetadata;

/**
 * The configured file servers, as deployed archives see them.
 */
public interface FileServerConfigurationProvider {

    /** The file server of that name, or null. */
    FileServerMetadata getFileServerMetadata(String name);
}
