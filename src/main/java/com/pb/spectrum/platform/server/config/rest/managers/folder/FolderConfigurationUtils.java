/*
 * Turns a slash-separated folder path into its name segments, treating "\/" as a slash inside a
 * name. isRootFolderPath recognises only the exact string "/".
 */
package com.pb.spectrum.platform.server.config.rest.managers.folder;

import com.pb.spectrum.platform.server.config.api.folder.FolderConfigurationException;

import java.util.Arrays;
import java.util.List;

public class FolderConfigurationUtils {
    public List<String> parseFolderPath(String folderPath) throws FolderConfigurationException {
        CharSequence  target = "\\/";
        CharSequence token = String.valueOf((char) 254);
        // Paths containing "//" are rejected, since split would produce an empty segment.
        if(folderPath.contains("//")) {
            throw new FolderConfigurationException("Invalid folder path [" + folderPath + "]");
        }
        if(!folderPath.contains(target)){
           return Arrays.asList(folderPath.split("/"));
        }
        // an escaped "\/" is part of a folder name: hide it behind a placeholder while splitting, then restore it as "/"
        String folders = folderPath.replace(target, token);
        List<String> folderList = Arrays.asList(folders.split("/"));
        for(int i=0; i< folderList.size(); i++){
            // For example, "a\/b/c" becomes [a/b, c]. set works here because the list from
            // Arrays.asList is fixed-size but writable.
            folderList.set(i, folderList.get(i).replace(token, "/"));
        }
        return folderList;
    }

    public boolean isRootFolderPath(String folderPath){
        return "/".equals(folderPath);
    }
}
