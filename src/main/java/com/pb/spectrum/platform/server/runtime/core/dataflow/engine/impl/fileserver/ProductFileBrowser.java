/*
 * Adapts the file server runtime manager to the FileBrowser interface used by stages to reach the
 * file server. The manager must be set before use; ordinary lookups are delegated to it with the
 * package URL passed as a string, and the administrative lookup always fails.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.fileserver;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileBrowser;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * A cover to the {@link FileServerRuntimeManager} that implements
 * the FileBrowser interface used by the stage API to allow access
 * to the file server.
 *
 */
public class ProductFileBrowser implements FileBrowser {

    // The file server manager...
    private FileServerRuntimeManager fileServerRuntimeManager;

    /**
     * Sets the file server manager.
     *
     * @param fileServerRuntimeManager The file server manager.
     */
    public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager) {
    	this.fileServerRuntimeManager = fileServerRuntimeManager;
    }

    /* (non-Javadoc)
     * @see com.pb.spectrum.api.fileserver.FileBrowser#findDirectoryItems(java.net.URL,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public List<DirectoryItem> findDirectoryItems(URL mdsPackageUrl, String connectionString, String filenamePattern) throws IOException {
    	// The URL is converted with toString, the connection string and pattern pass through
    	// unchanged, and any IOException from the manager propagates to the stage.
    	return fileServerRuntimeManager.findDirectoryItems(mdsPackageUrl.toString(), connectionString, filenamePattern);
    }

    @Override
    public List<DirectoryItem> administrativeFindDirectoryItems(URL pkgUrl, String connStr, String filenameFilter) throws IOException {
        // Stages are limited to the non-administrative lookup; this variant always throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Administrative call not supported for stage access");
    }

}
