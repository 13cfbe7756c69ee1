package com.pb.spectrum.platform.server.transaction.api.bundle;

import com.pb.spectrum.platform.server.common.file.TempFileSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named files a stage of a job writes (a report, a log), each kept in a temporary file
 * until the job's transaction store takes them over.
 */
public class ResourceBundle implements com.g1.dcg.stage.ResourceBundle, Serializable {
    private static final long serialVersionUID = 1L;

    private final transient TempFileSource fileSource;
    private String jobId;
    private String type;
    private String name;
    private String source;
    private final Map<String, File> files = Collections.synchronizedMap(new LinkedHashMap<String, File>());

    public ResourceBundle(TempFileSource fileSource) {
        this.fileSource = fileSource;
    }

    @Override
    public OutputStream createOutputStream(String fileName) throws IOException {
        File file = fileSource.createTempFile("bundle", null);
        files.put(fileName, file);
        return new FileOutputStream(file);
    }

    /** The files written so far, by the names they were created under. */
    public Map<String, File> getFiles() {
        return files;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The stage (namespace and label) that made the bundle. */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "ResourceBundle[" + jobId + ", " + type + ", " + name + ", " + source + ", " + files.keySet() + "]";
    }
}
