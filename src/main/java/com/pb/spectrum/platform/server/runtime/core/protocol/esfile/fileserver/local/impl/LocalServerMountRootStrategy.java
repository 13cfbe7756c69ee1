package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File system access strategy that provides behavioral support for any request that is directed at the root mount.
 * The mounted request assumes that mounts are enabled on the platform and that actionable root file locations are
 * provided by the server.
 */
public class LocalServerMountRootStrategy extends LocalServerDirectoryStrategy {

    /**
     * Standard class-level logging infrastructure.
     */
    private static final Log log = LogFactory.getLog(LocalServerMountRootStrategy.class);

    /**
     * Local system configuration provider that can interrogate the local server file system for its non-Java properties.
     * This is used to determine root directory information.
     */
    private LocalSystemConfigurationProvider localSystemConfigurationProvider;

    /**
     * Public setter to allow the dependency to be injected.
     *
     * @param localSystemConfigurationProvider Local system configuration provider that can interrogate the local server
     *                                         file system for its non-Java properties.
     */
    public void setLocalSystemConfigurationProvider(LocalSystemConfigurationProvider localSystemConfigurationProvider) {
        this.localSystemConfigurationProvider = localSystemConfigurationProvider;
    }

    /**
     * Overridden method that provides a list of <b>all</b> configured mount root directories that can be accessed by
     * the end-user.
     *
     * {@inheritDoc}
     */
    @Override
    public List<DirectoryItem> getDirectoryItems(URL incomingDefaultUrl, String absoluteDirectoryPath,
                                                 String filenamePattern) throws IOException {
        try {
            List<RootDirectory> rootDirectories = localSystemConfigurationProvider.getLocalSystemRootDirectories();

            log.debug("Found the root mount directory collection and iterating over it now in order to provide a root set of directories to the requesting client for browsing purposes. RootDirectories: " + rootDirectories);

            // Convert the local system root directories to the dynamic list of directory items
            return adaptRootDirectoryList(rootDirectories);
        } catch (LocalSystemConfigurationException e) {
            throw new IOException("Unable to access the logical mount directories. Error is: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the file for the URL path without any access check.
     *
     * {@inheritDoc}
     */
    @Override
    public File getFile(URL url) {
        return new File(url.getPath());
    }

    /**
     * There is no need to check access in a root strategy because the root directories come from the configuration.
     *
     * {@inheritDoc}
     */
    public void validatePathAccess(String incomingRequestPath) throws IOException {
        // No access check for the configured root directories.
        return;
    }

    /**
     * Local method to perform the conversion of a root directory information into the actionable representation that is
     * returned to the client requesting the information.
     *
     * @param rootDirectoryList The list of root directory objects retrieved containing path and mount name information.
     * @return The actionable directory items.
     */
    private List<DirectoryItem> adaptRootDirectoryList(List<RootDirectory> rootDirectoryList) {

        List<DirectoryItem> directoryItemList = new ArrayList<DirectoryItem>(rootDirectoryList.size());
        for (RootDirectory rootDirectory : rootDirectoryList) {
            File rootFile = new File(rootDirectory.getPath());
            DirectoryItem directoryItem = new DirectoryItem();
            directoryItem.setName(rootDirectory.getName());
            directoryItem.setPath(rootDirectory.getName());
            directoryItem.setDirectory(rootFile.isDirectory());
            directoryItem.setLastModifiedDate(new Date(rootFile.lastModified()));
            directoryItem.setSize(rootFile.getTotalSpace());
            directoryItemList.add(directoryItem);
        }

        return directoryItemList;
    }
}
