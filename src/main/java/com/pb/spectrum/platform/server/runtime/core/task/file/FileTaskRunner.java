/*
 * Carries out a FileTask by applying its single FileAction to each of its files in turn: deleting,
 * moving into the destination folder, or renaming with a timestamp-based name. Each helper catches
 * and logs its own errors, so one bad file does not stop the others. Only failures outside the
 * helpers, such as a null file array, reach runTask's catch and are added to the inherited
 * exceptions list. Files produced by renames are collected for callers through getRenamedFiles.
 */
package com.pb.spectrum.platform.server.runtime.core.task.file;

import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.runtime.core.task.impl.GeneralTaskRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runner for handling FileTasks
 **/
public class FileTaskRunner extends GeneralTaskRunner
{
    private static final Log log = LogFactory.getLog(FileTaskRunner.class);
    private FileTask fileTask;
    /**
     * The list grows across every runTask call on this runner; prototype yields a runner whose
     * list starts empty.
     */
    private List<File> renamedFiles = new ArrayList<File>();

    /**
     * Sets the task to be run
     **/
    public void setTask(GeneralTask task) throws TaskConfigurationException
    {
        if (task instanceof FileTask)
        {
            fileTask = (FileTask) task;
        }
        else
        {
            throw new TaskConfigurationException("Task is not a FileTask.");
        }
    }

    /**
     * Gets the task that is to be run
     **/
    public GeneralTask getTask()
    {
        return fileTask;
    }

    /**
     * Gets any renamed files
     **/
    public File[] getRenamedFiles()
    {
        // Returns a new array each call, so callers cannot change the internal list.
        return renamedFiles.toArray(new File[0]);
    }

    /**
     * Runs the current schedule item.
     **/
    public void runTask()
    {
        try
        {
            if (log.isDebugEnabled()) log.debug("Running task " + fileTask.getName());
            for (File file : fileTask.getFiles())
            {
                switch(fileTask.getFileAction())
                {
                    case NONE:
                    {
                        // NONE ends the whole run on the first file, so no file is touched. An
                        // empty file array does nothing for any action.
                        return;
                    }
                    case DELETE:
                    {
                        deleteFile(file);
                        break;
                    }
                    case MOVE:
                    {
                        moveFile(file, fileTask.getDestinationPath());
                        break;
                    }
                    case RENAME:
                    {
                        renameFile(file);
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            log.error("Error performing post processing.", ex);
            exceptions.add(ex);
        }
    }

    private void deleteFile(File file)
    {
        try
        {
            // File.delete reports failure by returning false rather than by throwing, hence the
            // warning.
            if (!file.delete())
            {
                log.warn("Unable to delete file " + file.getName());
            }
        }
        catch (Exception exc)
        {
            log.error("Error deleting file.", exc);
        }
    }

    private void moveFile(File file, String folder)
    {
        try
        {
            File dir = new File(folder);

            // compare paths, if the same, then do nothing
            String parentDirectory = file.getParent();
            // Paths are compared case-insensitively. For example, a file in "C:\In" with folder
            // "c:\in" counts as already in place and is left where it is. A file with no parent
            // path never matches.
            if ((parentDirectory != null) && (parentDirectory.toLowerCase().equals(dir.getPath().toLowerCase())))
            {
                return;
            }

            // delete the file if it exists in the destination folder
            File existingFile = new File(dir, file.getName());
            // FileUtils.moveToDirectory refuses to overwrite an existing target, so a same-named
            // file in the destination is deleted first.
            if (existingFile.exists())
            {
                deleteFile(existingFile);
            }

            // The true flag creates the destination folder when it is missing.
            FileUtils.moveToDirectory(file, dir, true);
        }
        catch (Exception exc)
        {
            log.error("Error moving file.", exc);
        }
    }

    private void renameFile(File file)
    {
        try
        {
            // The new name comes from NameGenerator in TIMESTAMP mode, and the renamed file stays
            // in the original file's folder.
            String newName = new NameGenerator().generate(file, NameGeneratorType.TIMESTAMP);
            File newFile = new File(file.getParentFile(), newName);
            if (file.renameTo(newFile))
            {
                renamedFiles.add(newFile);
            }
            else
            {
                log.warn("Unable to rename file " + file.getName());
            }
        }
        catch (Exception exc)
        {
            log.error("Error renaming file.", exc);
        }
    }

    /**
     * Creates a copy of this runner.
     **/
    public GeneralTaskRunner prototype()
    {
        FileTaskRunner runner = new FileTaskRunner();
        runner.setSchedulerManager(schedulerManager);
        return runner;
    }
}
