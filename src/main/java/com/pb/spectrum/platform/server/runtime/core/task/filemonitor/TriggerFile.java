/*
 * Wraps one file that triggered a hot-folder task and compares by absolute path, so a set holds
 * each file once however its name was written.
 */
package com.pb.spectrum.platform.server.runtime.core.task.filemonitor;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;

/** A file that triggered a hot-folder task. */
public class TriggerFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final File file;

    public TriggerFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public static File[] toFileArray(Collection<TriggerFile> triggerFiles) {
        File[] files = new File[triggerFiles.size()];
        int i = 0;
        for (TriggerFile triggerFile : triggerFiles) {
            files[i++] = triggerFile.getFile();
        }
        return files;
    }

    @Override
    public boolean equals(Object o) {
        // Relative and absolute names of one file compare equal, because both resolve against the
        // current directory. Paths are not canonicalized, so links or ".." segments can still make
        // them differ.
        return o instanceof TriggerFile && ((TriggerFile) o).file.getAbsoluteFile().equals(file.getAbsoluteFile());
    }

    @Override
    public int hashCode() {
        return file.getAbsoluteFile().hashCode();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
