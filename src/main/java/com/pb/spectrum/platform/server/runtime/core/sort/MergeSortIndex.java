/*
 * Pairs a SortIndex read during a merge with the index of the input it came from, so that after
 * the row is written the merge can refill from that same input. Ordering follows the wrapped
 * SortIndex first and then the input index, which gives the TreeSet in MergeSort a total order
 * with no accidental duplicates.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

/**
 * MergeSortIndex wraps a SortIndex and adds an inputFileIndex
 *     for identifying which input file the SortIndex came from.
 * 
 */
public class MergeSortIndex extends SortIndex {
    private int inputFileIndex;
    private SortIndex sortIndex; // the sort index being wrappered by this object
    
    public MergeSortIndex(int inputFileIndex, SortIndex sortIndex) {
        this.inputFileIndex = inputFileIndex;
        this.sortIndex = sortIndex;
    }
    
    /**
     * @see SortIndex#compareTo(Object)
     */
    @Override
    public int compareTo(Object o)
    {
        // Any other type, including a plain SortIndex, is rejected rather than compared.
        if (!(o instanceof MergeSortIndex))
            throw new ClassCastException("MergeSortIndex.compareTo(o) is implemented only for o instanceof MergeSortIndex");
        MergeSortIndex other=(MergeSortIndex)o;
        // try to first compare the underlying sort index
        int rtn = 0;
        if (this != other) {
            rtn = sortIndex.compareTo(other.sortIndex);
            // this is to ensure consistent behavior.  If compareTo(o) returns 0 then the two objects
            // are equivalent  Otherwise, they are NOT equivalent.  This is the recommended contract of
            // compareTo but SortIndex does not support this out of the box.  So we use the inputFileIndex
            // to compensate for that.
            if (rtn == 0) {
                // Equal keys from inputs 1 and 3 give -2, so the row from the lower-numbered input
                // is taken first.
                rtn = inputFileIndex - other.inputFileIndex;
            }
            // by the contract we've already defined:
            // the two MergeSortIndex objects are equal only if "this" is the same objects as "o"
            if (rtn == 0) {
                // Reached only for two distinct wrappers from the same input with equal keys,
                // which MergeSort's tree never holds at the same time.
                rtn = this.hashCode() - other.hashCode();
            }
            if (rtn == 0) {
                assert this == other;
            }
        }
        return rtn;
        
    }
    
    /**
     * Gets the index of the input file this MergeSortIndex was read from.
     * @return Returns the inputFileIndex.
     */
    public int getInputFileIndex() {
        return inputFileIndex;
    }

    /**
     * Sets the input file index.
     * @param inputFileIndex The inputFileIndex to set.
     */
    public void setInputFileIndex(int inputFileIndex) {
        this.inputFileIndex = inputFileIndex;
    }

    /**
     * @return Returns the sortIndex.
     */
    public SortIndex getSortIndex() {
        return sortIndex;
    }

    /**
     * @param sortIndex The sortIndex to set.
     */
    public void setSortIndex(SortIndex sortIndex) {
        this.sortIndex = sortIndex;
    }
    
    
    @Override
    public String toString() {
        return sortIndex.toString() + " inputFileIndex=" + inputFileIndex;
    }
}
