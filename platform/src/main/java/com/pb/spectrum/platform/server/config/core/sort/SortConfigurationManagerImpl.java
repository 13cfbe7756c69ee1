package com.pb.spectrum.platform.server.config.core.sort;

import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;
import com.pb.spectrum.platform.server.config.api.sort.SortConfigurationProvider;

/**
 * The system sort settings, kept in memory; the row sorters read them each time one is made.
 */
public class SortConfigurationManagerImpl implements SortConfigurationManager, SortConfigurationProvider {

    private volatile SortConfiguration systemSortConfiguration = new SortConfiguration();

    public SortConfiguration getSystemSortConfiguration() {
        return systemSortConfiguration;
    }

    /** Both cache sizes must be above zero and the null placement given. */
    public void setSystemSortConfiguration(SortConfiguration sortConfiguration) throws SortException {
        if (sortConfiguration == null || sortConfiguration.getInternalCacheSize() <= 0
                || sortConfiguration.getExternalCacheSize() <= 0 || sortConfiguration.getNullPrecedence() == null) {
            throw new SortException("The sort cache sizes must be above zero and the null precedence set");
        }
        this.systemSortConfiguration = sortConfiguration;
    }
}
