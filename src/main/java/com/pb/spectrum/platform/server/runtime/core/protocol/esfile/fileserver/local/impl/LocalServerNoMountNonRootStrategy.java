package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * File system access strategy that provides behavioral support for any request that is directed at a directory resource
 * underneath the root and mount is not enabled.
 */
public class LocalServerNoMountNonRootStrategy extends LocalServerDirectoryStrategy {

    /**
     * Overridden method that provides a list of actionable drive information collected when no mount is enabled and a
     * sub-directory request is made.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public List<DirectoryItem> getDirectoryItems(URL incomingDefaultUrl, String absoluteDirectoryPath,
                                                 String filenamePattern) throws IOException {
        String path = absoluteDirectoryPath;

        // On Windows a request for "/" lists all the roots of the local computer.
        if (path.equals("/") && isWindows()) {
            List<DirectoryItem> result = new ArrayList<DirectoryItem>();
            File[] roots = File.listRoots();
            assert roots != null;
            for (File root : roots) {
                result.add(new DirectoryItem(root));
            }
            return result;
        }

        // If windows, verify the starting path starts with one of the roots or throw an illegal argument exception
        File[] roots = File.listRoots();
        if (isWindows()) {
            boolean matches = false;
            // file uri's need to be lower case on windows to be comparable
            String requestedPathAsString = (new File(path).toURI().getPath()).toLowerCase();
            for (File file : roots) {
                String rootPathAsString = (file.toURI().getPath()).toLowerCase();
                matches |= requestedPathAsString.startsWith(rootPathAsString);
            }
            if (!matches) {
                throw new IllegalArgumentException("Path must match a root directory on file system: " + path);
            }
        } else {
            // Non windows machine, prefix the root if the path doesn't already start with it
            if (!path.startsWith(roots[0].getPath())) {
                path = roots[0].getPath() + path;
            }
        }

        return getDirectoryItemsFromDirectoryName(path, filenamePattern);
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
     * No access check is performed when mounts are not enabled.
     *
     * {@inheritDoc}
     */
    public void validatePathAccess(String incomingRequestPath) throws IOException {
        // Not required when mounts are not enabled.
        return;
    }
}
