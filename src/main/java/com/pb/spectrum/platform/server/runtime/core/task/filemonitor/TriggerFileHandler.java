package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Collects the mature files one scan directory reports and moves them to the working folder; a
 * moved control file (.ctl) maps stage names to stream paths that override the sub-task's locations.
 */
public class TriggerFileHandler {
    public static final String CONTROL_FILE_EXTENSION = ".ctl";

    private int minimumFileCount = 1;
    private final Set<File> found = new LinkedHashSet<File>();
    private final Set<TriggerFile> executing = new HashSet<TriggerFile>();
    private final Properties sourceSinkPaths = new Properties();

    public void setMinimumFileCount(int minimumFileCount) {
        this.minimumFileCount = minimumFileCount;
    }

    /** Called by the scanner for every mature file that matches. */
    public synchronized void fileFound(File file) {
        found.add(file.getAbsoluteFile());
    }

    public synchronized boolean isReady() {
        return found.size() >= Math.max(1, minimumFileCount);
    }

    /** True when this handler holds files to take. */
    public synchronized boolean isPicked() {
        return isReady();
    }

    public synchronized void moveFilesTo(String workingPath) throws IOException {
        File dir = new File(workingPath);
        List<File> moved = new ArrayList<File>();
        for (File file : found) {
            File target = new File(dir, file.getName());
            if (target.exists()) {
                FileUtils.forceDelete(target);
            }
            FileUtils.moveToDirectory(file, dir, true);
            moved.add(target);
        }
        found.clear();
        for (File file : moved) {
            executing.add(new TriggerFile(file));
            if (file.getName().toLowerCase().endsWith(CONTROL_FILE_EXTENSION)) {
                InputStream in = new FileInputStream(file);
                try {
                    sourceSinkPaths.load(in);
                } finally {
                    in.close();
                }
            }
        }
    }

    public synchronized Set<TriggerFile> getExecutingFileSet() {
        return new HashSet<TriggerFile>(executing);
    }

    public synchronized Properties getSourceSinkPaths() {
        Properties copy = new Properties();
        copy.putAll(sourceSinkPaths);
        return copy;
    }
}
