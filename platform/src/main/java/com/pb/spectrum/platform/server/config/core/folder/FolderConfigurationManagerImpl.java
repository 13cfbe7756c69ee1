/*
 * Keeps the flow folder tree in memory as a list of root nodes and answers lookups by label path,
 * by id and by flow key. Path methods only step through nodes whose type is "Folder", matching
 * labels one level at a time. Id searches walk the whole tree depth-first, entries included. Every
 * public method holds this object's lock, so each change or lookup sees the tree whole.
 */
package com.pb.spectrum.platform.server.config.core.folder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The folder tree, kept in memory. Paths walk folders (type "Folder") by label from the root;
 * flow entries (FolderItem) sit in folders or at the root.
 */
public class FolderConfigurationManagerImpl implements FolderConfigurationManager {

    static final String FOLDER = "Folder";

    private final List<Folder> roots = new ArrayList<Folder>();

    public synchronized List<Folder> getRootFolders() {
        // Copies the root list only; the folders in it are the live nodes, so changing them
        // changes the tree.
        return new ArrayList<Folder>(roots);
    }

    public synchronized Folder findFolderByPath(List<String> folderPath) {
        // An empty path returns null rather than a root, since folder stays unset.
        Folder folder = null;
        List<Folder> items = roots;
        for (String name : folderPath) {
            folder = findChildFolder(items, name);
            if (folder == null) {
                return null;
            }
            items = folder.getItems();
        }
        return folder;
    }

    public synchronized Folder findFlowFolderByName(String flowName, String type) {
        return findFlow(roots, flowName, type);
    }

    /**
     * Walks the path like findFolderByPath but creates each missing level as an editable,
     * deletable folder with a random UUID id; e.g. [a, b] with only a present adds b under a and
     * returns b. An empty path returns null.
     */
    public synchronized Folder addFolders(List<String> folderPath) {
        Folder folder = null;
        List<Folder> items = roots;
        for (String name : folderPath) {
            folder = findChildFolder(items, name);
            if (folder == null) {
                folder = new Folder();
                folder.setID(UUID.randomUUID().toString());
                folder.setLabel(name);
                folder.setType(FOLDER);
                folder.setDeleteable(true);
                folder.setEditable(true);
                items.add(folder);
            }
            items = folder.getItems();
        }
        return folder;
    }

    public synchronized void addFolder(String parentId, Folder folder) {
        itemsOf(parentId).add(folder);
    }

    public synchronized void moveFolder(String id, String parentId) {
        Folder folder = find(roots, id);
        if (folder == null) {
            throw new IllegalArgumentException("Folder [" + id + "] does not exist");
        }
        // Refuses a target that is the folder itself or any node inside it, since moving there
        // would cut the subtree off from the roots.
        if (parentId != null && (parentId.equals(id) || find(folder.getItems(), parentId) != null)) {
            throw new IllegalArgumentException("A folder cannot be moved into itself");
        }
        // The target is resolved before the removal, so an unknown parent id throws while the tree
        // is still unchanged.
        List<Folder> target = itemsOf(parentId);
        parentItems(roots, id).remove(folder);
        // The folder lands at the end of its new parent's list, even when it is moved to the
        // parent it already had.
        target.add(folder);
    }

    public synchronized void renameFolder(String id, String newName) {
        Folder folder = find(roots, id);
        if (folder == null) {
            throw new IllegalArgumentException("Folder [" + id + "] does not exist");
        }
        folder.setLabel(newName);
    }

    public synchronized void deleteFolder(String id) {
        List<Folder> items = parentItems(roots, id);
        if (items == null) {
            throw new IllegalArgumentException("Folder [" + id + "] does not exist");
        }
        // Removing the node drops its whole subtree with it, since its children live only in its
        // items.
        items.remove(find(items, id));
    }

    /** The items of the folder of that id, or the root list for null. */
    private List<Folder> itemsOf(String parentId) {
        if (parentId == null) {
            return roots;
        }
        Folder parent = find(roots, parentId);
        if (parent == null) {
            throw new IllegalArgumentException("Folder [" + parentId + "] does not exist");
        }
        return parent.getItems();
    }

    private static Folder findChildFolder(List<Folder> items, String label) {
        for (Folder item : items) {
            // Only nodes of type "Folder" match, so a flow entry with the same label is passed
            // over; among folders with the same label, the first one wins.
            if (FOLDER.equals(item.getType()) && label.equals(item.getLabel())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Searches depth-first, checking each node before its children, and returns the first node in
     * that order whose id matches.
     */
    private static Folder find(List<Folder> items, String id) {
        for (Folder item : items) {
            if (id.equals(item.getID())) {
                return item;
            }
            Folder found = find(item.getItems(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list that holds the folder of that id, or null. */
    private static List<Folder> parentItems(List<Folder> items, String id) {
        for (Folder item : items) {
            if (id.equals(item.getID())) {
                return items;
            }
            List<Folder> found = parentItems(item.getItems(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Folder findFlow(List<Folder> items, String flowName, String type) {
        for (Folder item : items) {
            if (item instanceof FolderItem && flowName.equals(((FolderItem) item).getKey()) && type.equals(item.getType())) {
                return item;
            }
            Folder found = findFlow(item.getItems(), flowName, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
