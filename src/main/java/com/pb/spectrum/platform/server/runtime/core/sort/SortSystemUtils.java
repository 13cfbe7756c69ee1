/*
 * Exposes the sort temporary directory, set by a system property, both as a path string and as a
 * File.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;

import java.io.File;

/**
 * Utility class for obtaining user-defined system properties related to sort operations.
 * 
 */
public class SortSystemUtils extends CommonSystemUtils {
    
    /**
     * Must stay declared before SORT_TEMP_DIR: static initializers run in textual order, and that
     * field reads this one.
     */
    public static final String SORT_TEMP_DIR_PATH = getPath("g1.server.sort.tmp.dir");
    
    // Sort temp directory, or null when the property is not set
    public static final File SORT_TEMP_DIR = SORT_TEMP_DIR_PATH == null ? null : new File(SORT_TEMP_DIR_PATH);
    
}
