/*
 * Builds a new name for a file by inserting the current time, to the millisecond, before its last
 * extension.
 */
package com.pb.spectrum.platform.server.runtime.core.task.file;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Generates a new name for a file. */
public class NameGenerator {

    public String generate(File file, NameGeneratorType type) {
        String name = file.getName();
        switch (type) {
            case TIMESTAMP:
            default:
                String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                // dot > 0 keeps a leading-dot name whole, so ".cfg" becomes ".cfg_<stamp>", while
                // "a.csv" becomes "a_<stamp>.csv".
                int dot = name.lastIndexOf('.');
                return dot > 0 ? name.substring(0, dot) + "_" + stamp + name.substring(dot) : name + "_" + stamp;
        }
    }
}
