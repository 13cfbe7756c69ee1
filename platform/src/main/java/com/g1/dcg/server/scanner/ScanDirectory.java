/*
 * Configured through its setters, after which start registers it with the scanner; the scanner
 * must be set before start. On each poll the scanner calls listFiles, then fileMatured for every
 * mature file, which passes the file to the handler.
 */
package com.g1.dcg.server.scanner;

import com.pb.spectrum.platform.server.runtime.core.task.filemonitor.TriggerFileHandler;

import java.io.File;
import java.io.FileFilter;

/** A folder watched by a DeploymentScanner; matching mature files go to the handler. */
public class ScanDirectory {
    private String directoryName;
    private FileFilter fileFilter;
    private TriggerFileHandler handler;
    private DeploymentScanner deploymentScanner;

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void setHandler(TriggerFileHandler handler) {
        this.handler = handler;
    }

    public void setDeploymentScanner(DeploymentScanner deploymentScanner) {
        this.deploymentScanner = deploymentScanner;
    }

    /** Registers this folder with its scanner. */
    public void start() {
        deploymentScanner.addScanDirectory(this);
    }

    File[] listFiles() {
        File dir = new File(directoryName);
        // Without a filter every entry is listed, and the scanner itself skips anything that isn't
        // a plain file.
        File[] files = fileFilter == null ? dir.listFiles() : dir.listFiles(fileFilter);
        // File.listFiles returns null when the folder is missing or unreadable, so an empty array
        // keeps the scanner's loop simple.
        return files == null ? new File[0] : files;
    }

    void fileMatured(File file) {
        // The handler must be set before a poll matures a file in this folder.
        handler.fileFound(file);
    }
}
