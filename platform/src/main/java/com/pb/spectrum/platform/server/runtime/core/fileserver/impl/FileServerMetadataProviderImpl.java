/*
 * Answers metadata requests by passing each name straight to the configuration provider given at
 * construction. It keeps no state of its own and adds no lookup, filtering or caching in between.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver.impl;

import com.pb.spectrum.api.fileserver.FileServerMetadata;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;

/**
 * Gives CARs the configured file server connections by name.
 */
public class FileServerMetadataProviderImpl implements FileServerMetadataProvider {

    /**
     * The single source of metadata; it is set once in the constructor and never replaced.
     */
    private final FileServerConfigurationProvider fileServerConfigurationProvider;

    public FileServerMetadataProviderImpl(FileServerConfigurationProvider fileServerConfigurationProvider) {
        this.fileServerConfigurationProvider = fileServerConfigurationProvider;
    }

    @Override
    public FileServerMetadata getFileServerMetadata(String name) {
        return fileServerConfigurationProvider.getFileServerMetadata(name);
    }
}
