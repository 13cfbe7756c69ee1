/*
 * Base for the strategies that map local file server requests to files and directory listings.
 * Subclasses supply getDirectoryItems and getFile. The shared helpers turn a directory name and a
 * wildcard into DirectoryItem entries and report whether the server runs on Windows.
 */
package com.pb.spectrum.platform.server.runtime.core.protocol.esfile.fileserver.local;

import com.g1.dcg.activity.ActivityLocationStrategy;
import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.api.fileserver.WildcardFileFilter;
import com.pb.spectrum.platform.server.config.api.system.LocalSystemConfigurationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class LocalServerDirectoryStrategy extends ActivityLocationStrategy
{
    public abstract List<DirectoryItem> getDirectoryItems(URL esclientUrl, String path, String pattern) throws IOException;

    public abstract File getFile(URL esclientUrl) throws LocalSystemConfigurationException, LocalSystemRuntimeException, IOException;

    protected Collection<DirectoryItem> getDirectoryItems(List<File> files)
    {
        List<DirectoryItem> directoryItems = new ArrayList<DirectoryItem>();
        for (File file : files)
        {
            directoryItems.add(new DirectoryItem(file));
        }

        return directoryItems;
    }

    protected List<DirectoryItem> getDirectoryItemsFromDirectoryName(String directoryName, String wildcardFileNameFilter) throws IOException
    {
        List<DirectoryItem> directoryItems = new ArrayList<DirectoryItem>();

        // A trailing slash is added only when missing, so /tmp and /tmp/ name the same directory.
        File directory = new File(directoryName.endsWith("/") ? directoryName : directoryName + "/");

        if (!directory.exists())
        {
            throw new FileNotFoundException("Directory " + directory.getAbsolutePath() + " doesn't exist on server.");
        }
        else if (!directory.isDirectory())
        {
            throw new IOException("Specified path " + directory.getAbsolutePath() + " is not a directory");
        }

        // listFiles returns null when the directory cannot be read, which leaves the result empty
        // instead of failing.
        File[] files = directory.listFiles(new WildcardFileFilter(wildcardFileNameFilter));

        if (files != null)
        {
            directoryItems.addAll(getDirectoryItems(Arrays.asList(files)));
        }

        return directoryItems;
    }

    protected boolean isWindows()
    {
        // Tests only the os.name prefix, so any Windows release name matches.
        return System.getProperty("os.name").startsWith("Windows");
    }
}
