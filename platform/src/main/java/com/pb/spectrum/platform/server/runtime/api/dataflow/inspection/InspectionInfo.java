package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import com.pb.spectrum.platform.server.runtime.api.job.FileResource;

/**
 * What a started inspection hands back: the stream path its results are written to, and the
 * client file resources the inspected flow uses.
 */
public class InspectionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String previewPath;

    private Collection<FileResource> fileResources = new ArrayList<FileResource>();

    public InspectionInfo() {
    }

    public InspectionInfo(String previewPath, Collection<FileResource> fileResources) {
        this.previewPath = previewPath;
        this.fileResources = fileResources;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public Collection<FileResource> getFileResources() {
        return fileResources;
    }

    public void setFileResources(Collection<FileResource> fileResources) {
        this.fileResources = fileResources;
    }
}
