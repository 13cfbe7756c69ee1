package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.StreamConnection;
import com.pb.spectrum.api.fileserver.StreamServer;
import com.pb.spectrum.platform.server.common.InetUtil;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.ESFile;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl.LocalServerNoMountNonRootStrategy;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl.LocalServerNoMountRootStrategy;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local.impl.LocalServerNoMountURNStrategy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.access.AccessDeniedException;

@StreamServer(name = "file", label = "pb.fileservers.file.name", isInternal = true)
public class ESFileLocalServer implements FileServer, ESFile
{
    /**
     * Url protocol of plain local files
     */
    public static final String FILE_PROTOCOL = "file";

    public static final String LOCALHOST = "localhost";

    private LocalServerDirectoryStrategyFactory localServerDirectoryStrategyFactory;
    private LocalSystemConfigurationProvider localSystemConfigurationProvider;
    private AclSecurityHelper aclSecurityHelper;

    /**
     * Null until first read; isSymlinkDirectoryAccessEnabled then fills it once from the system
     * property and keeps that value for the life of the instance.
     */
    private Boolean symlinkDirectoryAccessEnabled = null;

    private Boolean isSymlinkDirectoryAccessEnabled()
    {
        if (symlinkDirectoryAccessEnabled == null)
        {
            // A missing property gives false, and so does any value other than true, ignoring
            // case.
            symlinkDirectoryAccessEnabled = Boolean.valueOf(System.getProperties().getProperty("spectrum.server.directory.access.symlink.enable", "false"));
        }
        return symlinkDirectoryAccessEnabled;
    }

    public void setLocalServerDirectoryStrategyFactory(LocalServerDirectoryStrategyFactory localServerDirectoryStrategyFactory)
    {
        this.localServerDirectoryStrategyFactory = localServerDirectoryStrategyFactory;
    }

    public void setLocalSystemConfigurationProvider(LocalSystemConfigurationProvider localSystemConfigurationProvider)
    {
        this.localSystemConfigurationProvider = localSystemConfigurationProvider;
    }

    public void setAclSecurityHelper(AclSecurityHelper aclSecurityHelper)
    {
        this.aclSecurityHelper = aclSecurityHelper;
    }

    public boolean accepts(URL esclientUrl)
    {
        String protocol = esclientUrl.getProtocol();
        // Three ways in: any file URL, any URL whose host is exactly localhost whatever its
        // protocol, or an esfile URL whose host InetUtil.isLocal accepts.
        return FILE_PROTOCOL.equals(protocol) || LOCALHOST.equals(esclientUrl.getHost())
               || (esclientUrl.getProtocol().equals(ESFILE_PROTOCOL) && InetUtil.isLocal(esclientUrl.getHost()));
    }

    /**
     * A local file system needs no check, so this never throws.
     */
    @Override
    public void testConnection(URL esclientUrl) throws IOException
    {
        // Nothing to do.
    }

    @Override
    public List<DirectoryItem> findDirectoryItems(URL esclientUrl, String relativePath, String wildcardFilter) throws IOException
    {
        // The factory chooses the strategy by relativePath alone; the URL is handed on to the
        // chosen strategy.
        LocalServerDirectoryStrategy localServerDirectoryStrategy = localServerDirectoryStrategyFactory.getStrategy(relativePath);
        return localServerDirectoryStrategy.getDirectoryItems(esclientUrl, relativePath, wildcardFilter);
    }

    @Override
    public List<DirectoryItem> administrativeFindDirectoryItems(URL esclientUrl, String relativePath, String wildcardFilter) throws IOException
    {
        LocalServerDirectoryStrategy localServerDirectoryStrategy;

        // With mounts enabled the caller needs CREATE or WRITE on the Platform.Server Directory
        // resource, and lacking both raises AccessDeniedException; with mounts disabled no
        // permission is checked here.
        if (this.localSystemConfigurationProvider.isMountsEnabled()
            && (!this.aclSecurityHelper.hasPermission(null, "Platform.Server Directory", SpectrumPermission.CREATE))
            && (!this.aclSecurityHelper.hasPermission(null, "Platform.Server Directory", SpectrumPermission.WRITE)))
        {
            throw new AccessDeniedException("Access Denied. The requested directory is not accessible due to local system mounting restrictions. " +
                                            "The Spectrum Administrator has restricted access to the requested directory.");
        }

        // Picks the strategy directly by path shape, never through the factory: null or empty
        // means the root listing, a leading // means a URN-style path, and anything else a
        // non-root path. These are always the no-mount strategies, even when mounts are enabled.
        if (StringUtils.isEmpty(relativePath))
        {
            localServerDirectoryStrategy = new LocalServerNoMountRootStrategy();
        }
        else if (relativePath.startsWith("//"))
        {
            localServerDirectoryStrategy = new LocalServerNoMountURNStrategy();
        }
        else
        {
            localServerDirectoryStrategy = new LocalServerNoMountNonRootStrategy();
        }

        return localServerDirectoryStrategy.getDirectoryItems(esclientUrl, relativePath, wildcardFilter);
    }

    @Override
    public StreamConnection getStreamConnection(URL esclientUrl) throws IOException
    {
        // Configuration and runtime failures from the strategy are wrapped in IOException, the
        // only checked exception this method declares.
        try
        {
            LocalServerDirectoryStrategy localServerDirectoryStrategy = localServerDirectoryStrategyFactory.getStrategy(esclientUrl.getPath());
            File file = localServerDirectoryStrategy.getFile(esclientUrl);
            return new ESFileLocalStreamConnection(file);
        }
        catch (LocalSystemConfigurationException | LocalSystemRuntimeException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public URL preprocessUrl(URL esclientUrl) throws IOException
    {
        // A URL this server does not accept is rejected with IllegalArgumentException rather than
        // IOException.
        if (accepts(esclientUrl))
        {
            try
            {
                if (esclientUrl.getProtocol().equals(ESFILE_PROTOCOL))
                {
                    if (localSystemConfigurationProvider.isMountsEnabled())
                    {
                        List<RootDirectory> rootDirectories = localSystemConfigurationProvider.getLocalSystemRootDirectories();
                        String mountName = getMountName(esclientUrl);

                        for (RootDirectory rootDirectory : rootDirectories)
                        {
                            if (rootDirectory.getName().equals(mountName))
                            {
                                // The esclientUrl's mount name matches a mount name found on this system
                                // so we do not have to process the mount name pre-pending it to the canonical path.
                                return esclientUrl;
                            }
                        }

                        String esclientUrlPath = esclientUrl.getPath();
                        for (RootDirectory rootDirectory : rootDirectories)
                        {
                            // Backslashes become slashes, a trailing slash is dropped and a
                            // leading slash is added, so a Windows root such as C:\work\data
                            // compares as /C:/work/data.
                            String canonicalPath = rootDirectory.getCanonicalPath().replace('\\', '/');

                            // When the symlink property is set, the root's own path is compared
                            // instead of its canonical path.
                            if (isSymlinkDirectoryAccessEnabled())
                            {
                                canonicalPath = rootDirectory.getPath().replace('\\', '/');
                            }

                            canonicalPath = StringUtils.stripEnd(canonicalPath, "/");

                            if (!canonicalPath.startsWith("/"))
                            {
                                // Insert a "/" at the start of the path if there isn't one.
                                canonicalPath = "/" + canonicalPath;
                            }

                            if ((esclientUrlPath.length() > canonicalPath.length()) && esclientUrlPath.startsWith(canonicalPath)
                                && (esclientUrlPath.charAt(canonicalPath.length()) == '/'))
                            {
                                // Replace canonical path portion of esclientUrl with mount name and rebuild...
                                esclientUrlPath = StringUtils.replace(esclientUrlPath, canonicalPath, rootDirectory.getName(), 1);
                                return new URL(ESFILE_PROTOCOL + "://" + LOCALHOST + "/" + esclientUrlPath);
                            }
                        }
                    }
                    else
                    {
                        // No local system mounting being used so simply return the original esclientUrl
                        return esclientUrl;
                    }
                }

                // Change protocol to "esfile" and ensure a "localhost" host in the url before returning.
                return new URL(ESFILE_PROTOCOL + "://" + LOCALHOST + (esclientUrl.getPath().startsWith("/") ? "" : "/") + esclientUrl.getPath());
            }
            catch (LocalSystemConfigurationException e)
            {
                throw new IOException(e);
            }
        }
        else
        {
            throw new IllegalArgumentException("Invalid file server for url: " + esclientUrl);
        }
    }

    /**
     * For path /data/in.csv, strips the outer slashes to data/in.csv and returns the first
     * segment, data; a path with no inner slash returns the whole stripped path.
     */
    private String getMountName(URL esclientUrl)
    {
        String path = StringUtils.strip(esclientUrl.getPath(), "/");
        return StringUtils.substringBefore(path, "/");
    }
}
