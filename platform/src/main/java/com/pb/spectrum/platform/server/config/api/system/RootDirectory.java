package com.pb.spectrum.platform.server.config.api.system;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A server folder mounted for users under a name.
 */
public class RootDirectory implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String path;

    public RootDirectory() {
    }

    public RootDirectory(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The path with links and relative parts resolved. */
    public String getCanonicalPath() throws IOException {
        return new File(path).getCanonicalPath();
    }
}
