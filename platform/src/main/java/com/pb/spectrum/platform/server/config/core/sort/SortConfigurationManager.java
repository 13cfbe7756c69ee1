package com.pb.spectrum.platform.server.config.core.sort;

import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;

/**
 * The server-wide settings of the sort (memory, temporary folder ...).
 */
public interface SortConfigurationManager {

    SortConfiguration getSystemSortConfiguration();

    void setSystemSortConfiguration(SortConfiguration sortConfiguration) throws SortException;
}
