package com.pb.spectrum.platform.server.config.core.folder;

import java.util.List;

/**
 * The folder tree that organises dataflows and process flows. A null parent id is the root.
 */
public interface FolderConfigurationManager {

    List<Folder> getRootFolders();

    /** The folder at the path of folder names from the root, or null. */
    Folder findFolderByPath(List<String> folderPath);

    /** The entry of the named flow of that type ("Dataflow", "ProcessFlow"), or null. */
    Folder findFlowFolderByName(String flowName, String type);

    /** Makes the folders of the path that do not exist yet; returns the last one. */
    Folder addFolders(List<String> folderPath);

    void addFolder(String parentId, Folder folder);

    void moveFolder(String id, String parentId);

    void renameFolder(String id, String newName);

    /** Deletes the folder with everything in it. */
    void deleteFolder(String id);
}
