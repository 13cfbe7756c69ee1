/*
 * Node of the in-memory flow tree: a folder or, through the FolderItem subtype, a flow entry. Each
 * node has an id, a label, a type string, delete and edit flags, and a list of child nodes.
 */
package com.pb.spectrum.platform.server.config.core.folder;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the flow tree, holding folders and flow entries (FolderItem).
 */
public class Folder {

    private String ID;
    private String label;
    private String type;
    private boolean deleteable;
    private boolean editable;
    /**
     * Starts as an empty list, so the tree walks can iterate the children of every node, entries
     * included; setItems swaps in the given list object itself, so later changes to that list show
     * up in the tree.
     */
    private List<Folder> items = new ArrayList<Folder>();

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** "Folder", or the kind of flow of an entry ("Dataflow", "ProcessFlow"). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDeleteable() {
        return deleteable;
    }

    public void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<Folder> getItems() {
        return items;
    }

    public void setItems(List<Folder> items) {
        this.items = items;
    }
}
