package com.pb.spectrum.platform.server.config.core.folder;

/**
 * The entry of one flow in the folder tree; key is the flow's name.
 */
public class FolderItem extends Folder {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
