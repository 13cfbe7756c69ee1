/*
 * Serializable record of one client file used by a job: its id, path, whether the job reads it and
 * the append flag; JobSubmitInfo and the process flow status code carry collections of these.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import java.io.Serializable;

/** A client-side file a job reads or writes, identified by the id its esclient URL carries. */
public class FileResource implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String path;
    /**
     * True for a file the job reads, false for one it writes.
     */
    private boolean input;
    private boolean append;

    public FileResource() {
    }

    public FileResource(String id, String path, boolean input, boolean append) {
        this.id = id;
        this.path = path;
        this.input = input;
        this.append = append;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    /**
     * Prints all four fields, for example FileResource[f1, /tmp/in.csv, input=true, append=false].
     */
    @Override
    public String toString() {
        return "FileResource[" + id + ", " + path + ", input=" + input + ", append=" + append + "]";
    }
}
