/*
 * Sorts rows in memory. Each added DataMap is wrapped in a SortIndex, and sort passes the
 * collected list to an InternalSorter that sorts and iterates it. No bytes are produced up front;
 * the indexes keep the DataMaps themselves. All rows must be added before the single sort call,
 * and getRowIterator works only after it.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sorts rows based on pre-defined columns. Performs an in-memory sort useful
 * for medium sized data or data that can be totally contained in memory. The
 * collected rows are sorted by an InternalSorter.
 *
 */
public class InternalRowSorter implements RowSorter {
    /**
     * Array of sort columns to facilitate quicky access
     */
    private List<SortColumn> sortColumns = null;
    /**
     * Array of orders to facilitate quicky access
     */
    private int[] orders = null;

    /**
     * Rows in insertion order; InternalSorter sorts its own copy, so this list is never reordered.
     */
    private List<SortIndex> indexList;

    /**
     * Passed to InternalSorter for indexes that hold serialized bytes instead of a DataMap.
     */
    private DataMapSerializer serializer;

    /**
     * Sorter instance that handles creation of iterators
     */
    private InternalSorter sort;
    private DataMapFactory dataMapFactory;

    public InternalRowSorter(List<SortColumn> sortColumns, DataMapFactory dataMapFactory)
    {
        // Checked only when assertions are enabled.
        assert sortColumns != null;

        this.sortColumns = sortColumns;
        serializer = SerializerFactory.createSerializer(dataMapFactory);

        // One direction value per column, derived by SortIndex.signum.
        orders = new int[sortColumns.size()];
        for (int i = 0; i < sortColumns.size(); i++) {
            orders[i] = SortIndex.signum(sortColumns.get(i).getOrder());
        }

        indexList = new ArrayList<SortIndex>();

        this.dataMapFactory = dataMapFactory;
    }

	/* 
	 * (non-Javadoc)
	 * @see com.g1.dcg.stage.sort.RowSorter#add(com.g1.dcg.stage.DataMap)
	 */
    public void add(DataMap dataMap ) throws SortException
    {
        // Throw exception if values have already been sorted
        if(isSorted())
        {
            throw new SortException("Cannot add rows after sorting has taken place");
        }

        // The index stores the DataMap by reference, with no serialized bytes.
        SortIndex index = new SortIndex(null, dataMap, sortColumns.toArray(new SortColumn[sortColumns.size()]), orders);
        indexList.add(index);
    }

    /**
     * Converts through the factory, then takes the checked path above.
     */
    public void add(Map data) throws SortException
    {
        add(dataMapFactory.create(data));
    }

    /*
     * (non-Javadoc)
     * @see com.g1.dcg.stage.sort.RowSorter#sort()
     */
    public void sort() throws SortException
    {
        // Throw exception if values have already been sorted
        if (isSorted())
        {
            throw new SortException("Cannot sort again after sorting has taken place");
        }

        // Assigning the sorter marks this instance as sorted, so any later add or sort call
        // throws.
        sort = new InternalSorter(serializer, indexList);
        sort.sort();
    }

    /*
     * (non-Javadoc)
     * @see com.g1.dcg.stage.sort.RowSorter#getRowIterator()
     */
    public Iterator getRowIterator()
    {
        if (!isSorted())
        {
            throw new RuntimeException("Values have not been sorted yet. Call sort() before requesting iterator.");
        }

        return sort.getRowIterator();
    }

    /*
     * (non-Javadoc)
     * @see com.g1.dcg.stage.sort.RowSorter#getCount()
     */
    public long getCount()
    {
        // Counts every added row, whether before or after sorting.
        return indexList.size();
    }

    /**
     * Fetch the sort status
     * @return boolean A flag indicating if the sort has been performed or not
     */
    private boolean isSorted()
    {
        return sort != null;
    }

    /**
     * Returns the live list in insertion order, not in sorted order.
     */
    public List getRows() {
        return indexList;
    }
}
