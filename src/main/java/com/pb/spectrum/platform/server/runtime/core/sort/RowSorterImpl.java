/*
 * Sorts rows by holding them in an InternalRowSorter until a count threshold is reached, then
 * handing them to an ExternalRowSorter. The constructor resolves each column's default null
 * precedence against the global setting. add() performs the one-way switch from internal to
 * external sorting, and sort(), getRowIterator() and getCount() delegate to whichever sorter is
 * current.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of RowSorter that implements RowSorter using InternalRowSorter and ExternalRowSorter to
 * deal with the complexities of handling large data sets that cannot be sorted in internal memory.
 */
public class RowSorterImpl implements RowSorter
{
    private static Log log = LogFactory.getLog(RowSorterImpl.class);

    private List<SortColumn> sortColumns;  // sort columns
    /**
     * Starts as an InternalRowSorter and may be replaced once by an ExternalRowSorter; it is never
     * switched back.
     */
    private RowSorter sorter;              // current sorter
    private int internalSortThreshold;     // maximum count for internal sort
    private int nTempFiles;                // nTempFile is used for External Sort, using multiple temporary files to perform merge sort. 
    private boolean useCompressedStream;
    private DataMapFactory dataMapFactory;

    /**
     * Creates a RowSorter.
     *
     * @param sortColumns sort column definitions.
     * @param internalCacheSize  if internalCacheSize is < 0 then ALL items will be sorted externally, otherwise
     *   it specifies the maximum count of items that are sorted internally before switching to an external sort.
     * @param externalCacheSize used for the external sort; half of it is the number of temporary files
     * @param useCompressedStream true = use compressed stream for the external sort
     * @param globalNullPrecedence
     * @param dataMapFactory
     */
    public RowSorterImpl(List<SortColumn> sortColumns, int internalCacheSize, int externalCacheSize, boolean useCompressedStream,
            NullPrecedenceType globalNullPrecedence, DataMapFactory dataMapFactory)
    {
        assert sortColumns != null;
        setSortColumnsWithFinalNullPrecedence(sortColumns, globalNullPrecedence);
        sorter = new InternalRowSorter(sortColumns, dataMapFactory);
        internalSortThreshold = internalCacheSize;
        // Integer division: an externalCacheSize of 20 gives 10, and 7 gives 3.
        nTempFiles = externalCacheSize / 2;
        this.useCompressedStream = useCompressedStream;
        this.dataMapFactory = dataMapFactory;
        if (log.isDebugEnabled())
        {
            log.debug("RowSorter settings:  " + 
                            " internalCacheSize=" + internalCacheSize +
                            "    externalCacheSize=" + externalCacheSize +
                            "   useCompressedStream=" + useCompressedStream +
                            "   sortColumns=" + sortColumns
            );
        }
    }

    /**
     * Set the SortColumns on this RowSorter, resolving any dependence on the global null precedence
     * value.
     * @param sortColumns the sort columns to use
     * @param globalNullPrecedence global null precedence
     */
    public void setSortColumnsWithFinalNullPrecedence(List<SortColumn> sortColumns,
            NullPrecedenceType globalNullPrecedence) {
        for (SortColumn sortcolumn : sortColumns)
        {
            // Columns with an explicit precedence keep it; the SortColumn objects in the caller's
            // list are changed in place.
            if (sortcolumn.getNullPrecedence() == NullPrecedenceType.DEFAULT) {
                sortcolumn.setNullPrecedence(globalNullPrecedence);
            }
        }
        this.sortColumns = sortColumns;
    }

    /**
     * Adds data to rowsorter for sort operation
     * 
     * @param data - data to be added
     * @throws SortException 
     */
    public void add(Map data) throws SortException { 
        // Wraps the plain map through the factory and takes the DataMap path.
        add(dataMapFactory.create(data));
    }

    /**
     * @see com.g1.dcg.stage.sort.RowSorter#add(com.g1.dcg.stage.DataMap)
     */
    @Override
    public void add(DataMap dataRow) throws SortException
    {
        if (sorter == null)
        {
            sorter = internalSortThreshold >= 0 ? new InternalRowSorter(sortColumns, dataMapFactory) 
                : new ExternalRowSorter(sortColumns, internalSortThreshold, nTempFiles, useCompressedStream, dataMapFactory);
        }
        // when we've reached the limit on internal cache
        if (sorter instanceof InternalRowSorter && sorter.getCount() >= internalSortThreshold) {
            // The switch happens when the current count has reached the threshold. With a
            // threshold of 1000, rows 1..1000 stay internal and the 1001st add moves them out. A
            // negative threshold makes the check true on the very first add, with an empty list,
            // so every row is sorted externally.
            List indexList = ((InternalRowSorter)sorter).getRows();
            sorter = new ExternalRowSorter(sortColumns, internalSortThreshold, nTempFiles, useCompressedStream, dataMapFactory); 
            // add our initial list to the external sorter
            ((ExternalRowSorter)sorter).addAll (indexList);
        }
        
        // The new row always goes to the sorter that is current after any switch.
        sorter.add(dataRow);
    }

    /**
     * @see com.g1.dcg.stage.sort.RowSorter#sort()
     */
    @Override
    public void sort() throws SortException
    {
        if (sorter == null)
        {
            throw new IllegalStateException("No rows have been added to sorter");
        }
        
        sorter.sort();
    }

    /**
     * @see com.g1.dcg.stage.sort.RowSorter#getRowIterator()
     */
    @Override
    public Iterator getRowIterator()
    {
        // Delegates to the current sorter, so after a switch the rows come from the external sort.
        return sorter.getRowIterator();
    }

    /**
     * @see com.g1.dcg.stage.sort.RowSorter#getCount()
     */
    @Override
    public long getCount()
    {
        // Reports the count held by whichever sorter is current.
        return sorter.getCount();
    }
}
