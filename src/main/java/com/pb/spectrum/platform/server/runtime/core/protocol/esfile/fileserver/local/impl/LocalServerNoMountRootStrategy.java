package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * File system access strategy that provides behavioral support for any request that is directed at the root and mount
 * is not enabled.
 */
public class LocalServerNoMountRootStrategy extends LocalServerDirectoryStrategy {

    /**
     * Overridden method that provides a list of actionable drive information collected when no mount is enabled: the
     * file system roots on Windows, otherwise the entries of "/".
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public List<DirectoryItem> getDirectoryItems(URL incomingDefaultUrl, String absoluteDirectoryPath,
                                                 String filenamePattern) {
        List<DirectoryItem> result = new ArrayList<DirectoryItem>();
        File[] roots;
        if (isWindows()) {
            roots = File.listRoots();
        } else {
            File rootFile = new File("/");
            roots = rootFile.listFiles();
        }
        assert roots != null;
        for (File root : roots) {
            result.add(new DirectoryItem(root));
        }
        return result;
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
