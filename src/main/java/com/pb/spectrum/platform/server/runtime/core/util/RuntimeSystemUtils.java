package com.pb.spectrum.platform.server.runtime.core.util;

import java.io.File;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;

/**
 * Holds the runtime system constants defined for Spectrum.
 */

public class RuntimeSystemUtils extends CommonSystemUtils {

    // Conf File Locations
    public static final String CONF_MODULES_DIR = getPath("g1.server.conf.modules.dir", CONF_DIR + File.separator + "modules");
    
    // Microflow location
    public static final String MICRO_FLOW_DATA_DIR = getPath("g1.server.microflow.dir");

    // Types directory 
    public static final String TYPES_DIR=getPath("g1.server.types.dir", SERVER_DIR + File.separator + "types");
}
