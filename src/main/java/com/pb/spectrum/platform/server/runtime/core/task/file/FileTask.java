/*
 * Fixed description of a file operation: one action, a destination folder used by moves, and the
 * files to act on. All three are set at construction, and the task reports RunnableType.FILE.
 */
package com.pb.spectrum.platform.server.runtime.core.task.file;

import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

/**
 * A task for handling files on the file system.
 **/
public class FileTask extends GeneralTask
{
    private FileAction fileAction;
    private String destinationPath;
    /**
     * The array is stored and returned as the same reference, so later changes a caller makes to
     * it are seen by the runner.
     */
    private java.io.File[] files;

    /**
     * Creates a new FileTask
     **/
    public FileTask(FileAction fileAction, String destinationPath, java.io.File[] files)
    {
        this.fileAction = fileAction;
        this.destinationPath = destinationPath;
        this.files = files;
    }

    /**
     * Gets the file action to perform
     **/
    public FileAction getFileAction()
    {
        return fileAction;
    }

    /**
     * Gets the destination path
     **/
    public String getDestinationPath()
    {
        return destinationPath;
    }

    /**
     * Gets the list of files to work on
     **/
    public java.io.File[] getFiles()
    {
        return files;
    }

    /**
     * Gets the runnable type.
     **/
    public RunnableType getRunnableType()
    {
        return RunnableType.FILE;
    }
}
