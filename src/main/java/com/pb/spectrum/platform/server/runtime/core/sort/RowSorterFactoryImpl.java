/*
 * Builds RowSorterImpl instances from two injected collaborators: a SortConfigurationProvider
 * supplying system sort settings, and a DataMapFactory handed through to each sorter. The provider
 * must be set before create() is called. Each create call fetches the configuration anew, so it
 * uses whatever the provider returns at that moment.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.SortColumn;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;
import com.pb.spectrum.platform.server.config.api.sort.SortConfigurationProvider;

import java.util.List;

/**
 * RowSorterFactoryImpl is the system implementation of com.g1.dcg.stage.sort.RowSorterFactory
 * that uses system logic to create a RowSorterImpl
 * 
 * @see com.pb.spectrum.platform.server.runtime.core.sort.RowSorterImpl
 */
public class RowSorterFactoryImpl implements RowSorterFactory
{
    private SortConfigurationProvider sortConfigurationProvider;
    private DataMapFactory dataMapFactory;

    /**
     * Initializes RowSorterFactoryImpl with a SortConfigurationProvider
     * @param manager
     */
    public void setSortConfigurationProvider(SortConfigurationProvider manager)
    {
        this.sortConfigurationProvider = manager;
    }

    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }

    /**
     * Create an instance of RowSorterImpl with the given cache sizes, using the configured SortConfigurationProvider
     * to get the system null precedence
     * 
     * @param sortColumns
     * @return an instance of RowSorterImpl
     */
    @Override
    public RowSorter create(List<SortColumn> sortColumns, int internalCacheSize, int externalCacheSize, boolean useCompressedStream)
    {
        // The caller's cache sizes and compression flag are used as given; only null precedence
        // comes from the system configuration.
        SortConfiguration config = getSortConfiguration();
        return new RowSorterImpl(sortColumns, internalCacheSize, externalCacheSize, useCompressedStream,
            config.getNullPrecedence(), dataMapFactory);
    }
    
    /**
     * Create an instance of RowSorterImpl using the configured SortConfigurationProvider to get the system sort configuration and thus
     * the internal and external sort thresholds
     * 
     * @param sortColumns
     * @return an instance of RowSorterImpl
     */
    @Override
    @SystemMethod
    public RowSorter create(List<SortColumn> sortColumns)
    {
        SortConfiguration config = getSortConfiguration();
        // Every setting, including compression and null precedence, comes from the system
        // configuration.
        return new RowSorterImpl(sortColumns, config.getInternalCacheSize(), config.getExternalCacheSize(), config.isUseCompressedStream(),
            config.getNullPrecedence(), dataMapFactory);
    }

    /**
     * Gets the system sort configuration using the configured SortConfigurationProvider
     * 
     * @return a SortConfiguration object to use in creating RowSorterImpl objects.
     */
    private SortConfiguration getSortConfiguration()
    {
        // Throws NullPointerException if setSortConfigurationProvider has not been called.
        return this.sortConfigurationProvider.getSystemSortConfiguration();
    }
}
