package com.g1.dcg.stage.sort;

import java.util.List;

/** Makes row sorters for stages, with the system's sort settings or the given cache sizes. */
public interface RowSorterFactory {
    RowSorter create(List<SortColumn> sortColumns);

    RowSorter create(List<SortColumn> sortColumns, int internalCacheSize, int externalCacheSize, boolean useCompressedStream);
}
