/*
 * Holds a list of sort indexes, sorts them in memory by their natural ordering, and iterates them
 * in that order, turning each into a row. getRowIterator reads whatever list is current, so it
 * yields sorted rows only after sort has run.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.sort.Sorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An internal sort performs the sort in-memory (the data set is
 * smaller and does not require secondary storage )
 *
 */
class InternalSorter implements Sorter {
	private DataMapSerializer serializer;
    private List<SortIndex> indexList;

    public InternalSorter(DataMapSerializer serializer, List<SortIndex> indexes)
    {
        assert serializer != null;
        assert indexes != null;

        this.serializer = serializer;
        this.indexList = indexes;
    }

    /**
     * performs the sort
     */
    public void sort()
    {
    	// Make use of parallel sort
    	SortIndex[] indexArray = indexList.toArray(new SortIndex[indexList.size()]);
    	// Sorts an array copy with the JDK parallel sort, which is stable for objects, so rows
    	// with equal keys keep their insertion order.
    	Arrays.parallelSort(indexArray);
        
        // Replaces the list instead of reordering it, which leaves the caller's list untouched.
        indexList = new ArrayList<SortIndex>(Arrays.asList(indexArray));
    }

    /*
     * (non-Javadoc)
     * @see com.g1.dcg.stage.sort.Sorter#getRowIterator()
     */
    public Iterator getRowIterator()
    {
        return new InternalSortIterator(indexList);
    }

    /*
     * (non-Javadoc)
     * @see com.g1.dcg.stage.sort.Sorter#getCount()
     */
    public long getCount()
    {
        return indexList.size();
    }

    private class InternalSortIterator implements Iterator
    {
        private List index;
        private int pos = 0;

        InternalSortIterator(List index)
        {
            this.index = index;
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext()
        {
            return pos < index.size();
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#next()
         */
        public Object next()
        {
            // The position advances before the row is produced, so a row that fails to deserialize
            // is skipped by the next call.
            SortIndex sortIndex = (SortIndex)index.get(pos++);
            try
            {
            	// An index that holds a DataMap returns it directly; otherwise the row is rebuilt
            	// from its bytes, and failures are rethrown unchecked.
            	Object dataMap = sortIndex.getReference();
            	
            	if (dataMap == null)
            	{
            		dataMap = serializer.deserialize(sortIndex.getData());
            	}
                return dataMap;
            }
            catch( Exception ioe)
            {
            	throw new RuntimeException(ioe);
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#remove()
         */
        public void remove()
        {
            throw new UnsupportedOperationException("Remove not supported on sorted iterator");
        }
    }

}
