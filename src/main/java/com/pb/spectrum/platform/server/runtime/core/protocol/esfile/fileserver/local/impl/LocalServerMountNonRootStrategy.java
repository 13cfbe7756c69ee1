package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalServerDirectoryStrategy;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.LocalSystemRuntimeException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File system access strategy that provides behavioral support for any request that is directed at a directory resource
 * underneath the logical root and mount is enabled.
 */
public class LocalServerMountNonRootStrategy extends LocalServerDirectoryStrategy {

    /**
     * Standard class-level logging infrastructure.
     */
    private static final Log log = LogFactory.getLog(LocalServerMountNonRootStrategy.class);

    /**
     * Set-up host name for local host.
     */
    public static final String LOCALHOST_NAME = "localhost";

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
     * Overridden method that provides a list of actionable file system resources underneath a mount non-root directory
     * path. For example, if the end-user is attempting to drill into a mounted root directory, this method is called to
     * collect the items of the requested directory.
     *
     * {@inheritDoc}
     */
    @Override
    public List<DirectoryItem> getDirectoryItems(URL incomingDefaultUrl, String absoluteDirectoryPath,
                                                 String filenamePattern) throws IOException {
        // Look up the file (canonical!) from the incoming request and list the items of that directory.
        try {
            URL url = new URL(incomingDefaultUrl, absoluteDirectoryPath);
            File file = getFile(url);

            List<DirectoryItem> items = getDirectoryItemsFromDirectoryName(file.getCanonicalFile().getPath(), filenamePattern);

            for (DirectoryItem item : items) {

                // Build the item path from the requested (logical) path rather than the resolved file path
                String newPath = absoluteDirectoryPath;
                if (!newPath.endsWith("/")) {
                    newPath += "/";
                }
                newPath += item.getName();
                item.setPath(newPath);
            }
            return items;
        } catch (LocalSystemConfigurationException e) {
            throw new IOException("Unable to get the root directories of the Server. Error is: " + e.getMessage(), e);
        } catch (LocalSystemRuntimeException e) {
            throw new AccessViolationException("The requested directory is not accessible due to local system mounting restrictions. The Spectrum Administrator has restricted access to the requested directory. Error is: "
                + e.getMessage(), e);
        }
    }

    /**
     * Takes a URL and return a File representing on the file system with path information that was requested. The URL
     * is expected in one of two formats.<br/>
     * <br/>
     *
     * For files on the local system:
     *
     * <pre>
     * file:c:/MyDirectory/MyFile.txt
     * file:/c:/MyDirectory/MyFile.txt
     * file://localhost/C:/MyDirectory/MyFile.txt
     * file://localhost/myMount/my/directory/data/MyDirectory/MyFile.txt
     * </pre>
     *
     * Without a host, the path is used as is after checking that it lies under one of the root directories.
     * With the host "localhost", the leading mount name of the path is replaced by the path of the matching
     * root directory. Any other host is rejected.
     *
     * {@inheritDoc}
     */
    @Override
    public File getFile(URL url) throws LocalSystemConfigurationException, LocalSystemRuntimeException, IOException {

        // Catch silly coding mistakes early
        assert url != null : "url cannot be null";

        if (url.getHost().isEmpty()) {
            /* This can be something like "C:/MyData/MyFile.txt". The validation code
             * that ensures that we are not leaving a "drop box"
             * directory proceeds like this:
             *   - For the root directory (c:/) the path is DIR1.  It is a subdirectory so we keep validating.
             *   - For the root directory (d:/) the path is DIR2.  It is a subdirectory so we keep validating.
             *   - It sees that there are no more root directories and throws an exception.
             */
            File file = new File(url.getPath());

            // Check that the root directory is valid
            getRootDirectoryFull(file.getAbsolutePath());
            return file;

        } else if (url.getHost().equals(LocalServerMountNonRootStrategy.LOCALHOST_NAME) ) {

            /* This can be something like "localhost/myDirectory/MyData/MyFile.txt". The mount name at the
             * start of the path ("myDirectory") is looked up among the root directories and replaced by
             * the path of that root directory. If no root directory matches, an exception is thrown.
             *
             * Note that "localhost" above is a precise, specific String; other names for the current
             * machine are not recognized.
             */
            String filename = url.getPath().replace('\\', '/');
            // Throws a LocalSystemRuntimeException if no root directory matches
            RootDirectory rootDirectory = getRootDirectoryMounted(filename);
            String newPath = filename.replaceFirst(Pattern.quote(rootDirectory.getName()),
                Matcher.quoteReplacement(rootDirectory.getPath().replace('\\', '/')));
            File file = new File(newPath);

            // Check that the resolved path still lies under a root directory
            getRootDirectoryFull(file.getAbsolutePath());
            return file;

        } else {
            throw new IllegalArgumentException("Invalid url for local file server: " + url);
        }
    }

    /**
     * To prevent data access leaks on the file system, this method will ensure that a mount point or sub directory of a
     * mount point was accessed for valid access only credentialing.
     *
     * {@inheritDoc}
     */
    public void validatePathAccess(String incomingRequestPath) throws IOException {
        // Ensure access is valid for file-system data access (this is a check for parent directory
        // request information leakage).
        try {
            getRootDirectoryFull(incomingRequestPath);
        } catch (LocalSystemConfigurationException e) {
            log.warn("Validating the access path has failed to retrieve the mount directories from the local repository.");
            throw new IOException("File path not found or access to this file has been restricted.", e);
        } catch (LocalSystemRuntimeException e) {
            throw new IOException("File path not found or access to this file has been restricted.");
        }
    }

    /**
     * Using the configured root directories, verify the filename path prior to allowing file system access to that
     * directory and its related files.
     *
     * Note: this method returns the found root directory so that the caller can replace the mount name in the path
     * with the root directory path.
     *
     * @param filename Full incoming path for the related items in the file system.
     * @return The root directory that is a valid parent of the incoming filename path.
     * @throws LocalSystemConfigurationException Thrown if the configuration retrieval fails.
     * @throws LocalSystemRuntimeException Thrown if the incoming path doesn't have a matching root directory.
     * @throws IOException If there is a general I/O problem likely related to file system access.
     */
    private RootDirectory getRootDirectoryMounted(String filename)
        throws LocalSystemConfigurationException, LocalSystemRuntimeException, IOException {
        // We want to check if the filename starts with the name of the mounted
        // root directory like /myRoot.

        // We first need to strip off the leading slash
        String path = StringUtils.stripStart(filename, "/");

        // Check each root
        for (RootDirectory rootDirectory : localSystemConfigurationProvider.getLocalSystemRootDirectories()) {
            if (path.equals(rootDirectory.getName()) || path.startsWith(rootDirectory.getName() + "/")) {
                return rootDirectory;
            }
        }

        // We never found a root directory
        throw new LocalSystemRuntimeException("File path not found or access to this file has been restricted");
    }

    /**
     * Using the configured root directories, this method resolves the root directory that contains the incoming
     * path.
     *
     * @param filename Full incoming path for the related items in the file system.
     * @return The root directory containing the incoming path, if available to the requester.
     * @throws LocalSystemConfigurationException Thrown if the configuration retrieval fails.
     * @throws LocalSystemRuntimeException Thrown if the incoming path doesn't have a matching root directory.
     * @throws IOException If there is a general I/O problem likely related to file system access.
     */
    private RootDirectory getRootDirectoryFull(String filename)
        throws LocalSystemConfigurationException, LocalSystemRuntimeException, IOException {
        RootDirectory returnRootDirectory;

        File file = new File(filename);
        String filePath = file.getCanonicalPath();

        // Check each root
        for (RootDirectory rootDirectory : localSystemConfigurationProvider.getLocalSystemRootDirectories()) {

            // This relies on canonical paths so that relative segments cannot escape a root directory.
            if (isWithinRoot(filePath, rootDirectory.getCanonicalPath())) {
                returnRootDirectory = rootDirectory;
                return returnRootDirectory;
            }
        }

        // We never found a root directory
        throw new LocalSystemRuntimeException("File path not found or access to this file has been restricted");
    }

    private static boolean isWithinRoot(String filePath, String rootPath) {
        if (filePath.equals(rootPath)) {
            return true;
        }
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return filePath.startsWith(prefix);
    }
}
