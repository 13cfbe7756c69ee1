package com.pb.spectrum.platform.server.runtime.core.task.file;

/** How NameGenerator derives a new file name. */
public enum NameGeneratorType {
    /** Inserts the current time before the extension: name_yyyyMMddHHmmssSSS.ext */
    TIMESTAMP
}
