package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategy;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalSystemRuntimeException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * File system access strategy that provides access to UNC (Uniform Naming Convention) hosts for viewing.
 *
 * Note: The capability to see UNC paths on a local or remote file server is not without its caveats. UNC hosts can be
 * very large and may contain too much information to effectively manage from within a presentation layer control.
 */
public class LocalServerNoMountURNStrategy extends LocalServerDirectoryStrategy {

    /**
     * Overridden method that provides a list of actionable Urn items collected when no mount is enabled. Only UNC paths
     * on Windows are accepted.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public List<DirectoryItem> getDirectoryItems(URL incomingDefaultUrl, String absoluteDirectoryPath,
                                                 String filenamePattern) throws IOException {
        String path = absoluteDirectoryPath;

        // catch visiting the container of service nodes and return empty set.
        // The user should manually type the path to a specific storage server
        if (path.startsWith("//") && isWindows()) {
            File directory = new File(path.endsWith("/") ? path : path + "/");
            if ("\\\\".equals(directory.getParent())) {
                return new ArrayList<DirectoryItem>();
            } else {
                return getDirectoryItemsFromDirectoryName(path, filenamePattern);
            }
        } else {
            throw new IllegalArgumentException("URN path must start with '//': " + path);
        }
    }

    /**
     * Returns the file for the URL path without any access check.
     *
     * {@inheritDoc}
     */
    @Override
    public File getFile(URL url) throws LocalSystemConfigurationException, LocalSystemRuntimeException, IOException {
        return new File(url.getPath());
    }

    /**
     * No access check is performed for UNC paths.
     *
     * {@inheritDoc}
     */
    public void validatePathAccess(String incomingRequestPath) throws IOException {
        // Not required for UNC paths.
        return;
    }
}
