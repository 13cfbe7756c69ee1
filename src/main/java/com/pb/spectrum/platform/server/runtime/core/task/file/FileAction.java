package com.pb.spectrum.platform.server.runtime.core.task.file;

/** What a file post-action does with the files that triggered a task. */
public enum FileAction {
    NONE, DELETE, MOVE, RENAME
}
