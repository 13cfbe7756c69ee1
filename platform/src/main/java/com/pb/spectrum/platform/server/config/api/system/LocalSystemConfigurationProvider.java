package com.pb.spectrum.platform.server.config.api.system;

import java.util.List;

/**
 * The local file system settings: whether users see only the mounted root folders, and those
 * folders.
 */
public interface LocalSystemConfigurationProvider {

    boolean isMountsEnabled();

    List<RootDirectory> getLocalSystemRootDirectories() throws LocalSystemConfigurationException;
}
