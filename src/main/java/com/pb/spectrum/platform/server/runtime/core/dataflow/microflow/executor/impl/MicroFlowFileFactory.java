/*
 * Lays out microflow data files on disk under a base directory, using one subdirectory per
 * correlation id, then per stage id, then per request id. setDir must be called before any other
 * method, because every path is resolved against that base directory. Files are named here but not
 * created on disk, while their request directory is. Cleanup works either per file or by removing
 * a whole correlation directory tree.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.MicroFlowFile;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for microflow data files.
 */
public class MicroFlowFileFactory {

    private static final Log log = LogFactory.getLog(MicroFlowFileFactory.class);

    /**
     * Base directory for all microflow data; it is null until setDir is called.
     */
    private File dir;

    /**
     * Creates the directory and any missing parents on first use, and fails if creation is not
     * possible.
     */
    public void setDir(File dir) throws MicroFlowException {
        this.dir = dir;

        //make sure the directory exists
        if (!dir.exists() && !dir.mkdirs()) {
            throw new MicroFlowException("Unable to create microflow data directory: " + dir);
        }
    }

    /**
     * Only resolves the path under the request's directory; it does not check that the file
     * exists.
     */
    public MicroFlowFile getFile(MicroFlowIdentifier identifier, String filename) {
        File file = new File(getDirectory(identifier), filename);
        return new MicroFlowFile(file, identifier);
    }

    /**
     * Makes sure the request directory exists, but leaves the file itself for its writer to
     * create.
     */
    public MicroFlowFile createFile(MicroFlowIdentifier identifier, boolean output) throws MicroFlowException {
        //create the directory
        File requestDir = getDirectory(identifier);
        if (!requestDir.exists() && !requestDir.mkdirs()) {
            throw new MicroFlowException("Unable to create directory for request=" + identifier + ", dir=" + requestDir);
        }

        //create the file
        String uuid = UUID.randomUUID().toString();
        // For example, an output file gets a name like "output-<random uuid>.dat", so repeated
        // calls for the same request never collide.
        File newFile = new File(requestDir, (output ? "output-" : "input-") + uuid + ".dat");

        if (log.isDebugEnabled()) {
            log.debug("Created microflow file: " + newFile);
        }
        return new MicroFlowFile(newFile, identifier);
    }

    /**
     * Rebuilds the same correlation/stage/request path that getDirectory produces.
     */
    public void deleteFile(MicroFlowIdentifier identifier, String filename) {
        File flowDir = getFlowDirectory(identifier.getCorrelationId());
        File stageDir = new File(flowDir, identifier.getStageId());
        File requestDir = new File(stageDir, identifier.getRequestId());
        File file = new File(requestDir, filename);
        // A failed delete is only reported when the file is still present afterwards, for example
        // not when another thread removed it first.
        if (file.exists() && !file.delete()) {
            if (file.exists()) {
                log.warn("Unable to delete microflow file: " + file);
            }
        }
        else if (log.isDebugEnabled()) {
            log.debug("Deleted microflow file: " + file);
        }
    }

    /**
     * Removes the whole tree for one correlation id, covering every stage and request under it; IO
     * failures are logged and not thrown.
     */
    public void deleteFile(String correlationId) {
        try {
            File flowDir = getFlowDirectory(correlationId);
            FileUtils.deleteDirectory(flowDir);
            if (log.isDebugEnabled()) {
                log.debug("Deleted microflow directory: " + flowDir);
            }
        }
        catch (IOException e) {
            log.warn("Exception while cleaning up flow directory: " + correlationId, e);
        }
    }

    private File getFlowDirectory(String correlationId) {
        return new File(dir, correlationId);
    }

    /**
     * For example, correlation "c1", stage "s1" and request "r1" resolve to dir/c1/s1/r1.
     */
    private File getDirectory(MicroFlowIdentifier identifier) {
        File flowDir = getFlowDirectory(identifier.getCorrelationId());
        File stageDir = new File(flowDir, identifier.getStageId());
        return new File(stageDir, identifier.getRequestId());
    }

}
