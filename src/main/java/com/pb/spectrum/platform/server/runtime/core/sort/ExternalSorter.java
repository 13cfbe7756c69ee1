/*
 * Turns temp files of sorted runs into one sorted stream of rows. sort either merges the runs with
 * MergeSort, when a file may hold several runs, or takes the files as they are; it then deletes
 * any input file the result no longer uses. getRowIterator returns a MergingRowIterator that opens
 * every sorted file and keeps the current head record of each in a TreeSet. The iterator
 * repeatedly hands out the smallest record and refills from the file it came from. Once the
 * expected row count has been returned, it closes its streams and deletes the sorted files.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.Sorter;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facilitates use of the external sort system. Takes a  collection of sorted
 * runs and created a merged iterator over that collection. A sorter instance
 * can only be sorted once.
 *
 */
class ExternalSorter implements Sorter {

    /**
     * Used only to log iterator failures at debug level.
     */
    private static Log log = LogFactory.getLog(ExternalSorter.class);

    /**
     * Serializer used to restore the rows
     */
    private DataMapSerializer serializer;

    /**
     * Array of sort columns to facilitate quick access
     */
    private SortColumn[] sortColumns = null;
    /**
     * Array of orders to facilitate quick access
     */
    private int[] orders = null;
	/**
	 * Array of files containing sorted index runs
	 */
	private ArrayList<File> indexFiles = null;
    
    /**
     * Number of rows this sorter represents
     */
    private long rows;
    
    /**
     * Flag to indicate this sorter has been sorted
     */
    private boolean sorted = false;
    
    /**
     * The current sorted index file
     */
	private List<File> sortedIndexFiles;
	
	/**
	 * Must match the setting used when the runs were written, since every file is reopened through
	 * it.
	 */
	private boolean useCompressedStream;
	
	/**
	 * If true, this sorter represents more then 1 run (so must be merged as files
	 * that have not been sorted may be present
	 */
	private boolean multipleRuns = false;
    
    /**
     * Constructor
     * 
     * @param serializer DataMapSerializer instance to use in serializing/deserializing
     * @param indexFiles A list of Files that represent sorted runs
     * @param sortColumns An arary of sort columns. These must exactly match the SortColumns used in the sort
     * @param rows Number of rows that this sorter represents
     */
    ExternalSorter(DataMapSerializer serializer, ArrayList<File> indexFiles, SortColumn[] sortColumns, long rows,
    		boolean useCompressedStream)
    {
    	// Defaults multipleRuns to true, so callers of this form always get a merge pass.
    	this (serializer, indexFiles, sortColumns, rows, useCompressedStream, true);
    }
    
    /**
     * Constructor
     * 
     * @param serializer DataMapSerializer instance to use in serializing/deserializing
     * @param indexFiles A list of Files that represent sorted runs
     * @param sortColumns An arary of sort columns. These must exactly match the SortColumns used in the sort
     * @param rows Number of rows that this sorter represents
     */
    ExternalSorter(DataMapSerializer serializer, ArrayList<File> indexFiles, SortColumn[] sortColumns, long rows,
    		boolean useCompressedStream, boolean multipleRuns)
    {
    	 this.multipleRuns = multipleRuns;
        
        // Checked only when assertions are enabled.
        assert serializer != null;
        assert indexFiles != null;
        assert sortColumns != null;
        
        this.useCompressedStream = useCompressedStream;
        
        this.serializer = serializer;
        this.sortColumns = sortColumns;

        // Directions are derived from the columns here, so the columns must match those used when
        // the runs were written.
        orders = new int[sortColumns.length];
        for(int i = 0; i < sortColumns.length; i++)
        {
        	orders[i] = SortIndex.signum(sortColumns[i].getOrder()); 
        }

        this.indexFiles = indexFiles;
        this.rows = rows;
    }

    /*
     * (non-Javadoc)
     * @see com.g1.dcg.stage.sort.Sorter#sort()
     */
    public void sort()
    {
    	try
    	{
    		// A new list on every call. If MergeSort throws, the list stays empty and the finally
    		// block keeps every input file for a retry.
    		sortedIndexFiles = new ArrayList<File>();
    		if (multipleRuns)
    		{
        		// MergeSort receives all the files and the total row count; the files it returns
        		// replace the inputs for iteration.
        		MergeSort msort = new MergeSort(indexFiles, indexFiles.size(), sortColumns, orders, rows,
        				this.useCompressedStream);
        		sortedIndexFiles.addAll(msort.sort());
    		}
    		else
    		{
    			sortedIndexFiles.addAll(indexFiles);
    		}
    		// Set only on success, so getRowIterator retries the sort after a failure.
    		sorted = true;
    	}
    	catch (IOException e)
    	{
    		throw new RuntimeException(e);
    	}
    	catch (ClassNotFoundException e)
    	{
    		throw new RuntimeException(e);
    	}
    	finally 
    	{
    		// Remove unused files
    		Set<File> set = new HashSet<File>(sortedIndexFiles);
    		// After a successful sort, deletes each input that is neither null nor part of the
    		// result; without a merge every input is kept.
    		for (File f : indexFiles)
    		{
    			if (f == null)
    			{
    				continue;
    			}
    			
    			// Remove it if it is not needed anymore
    			if (sorted && !(sortedIndexFiles.contains(f)) && f.exists())
    			{
    				f.delete();
    			}
    		}
    	}

    }
    
    /*
     * (non-Javadoc)
     * @see com.g1.dcg.stage.sort.Sorter#getRowIterator()
     */
    public Iterator getRowIterator()
    {
    	if (!sorted)
    	{
    		sort();
    	}
    	
        // Each call opens a fresh iterator over the same sorted files.
        return new MergingRowIterator(rows, sortedIndexFiles);
    }

    public long getCount()
    {
        return rows;
    }

    /**
     * Iterator class that performs a sorted merge join. Requires a TreeSet to
     * keep track of all index inputs during the scan.
     */
    private class MergingRowIterator implements Iterator<DataMap>
    {
    	
        /**
         * Taken from the row count, not from the files; hasNext relies on it alone.
         */
        protected long totalRows = 0; 
    	protected long rowsRead = 0;
        /**
         * One stream per sorted file. A stream's position is the file index that each
         * MergeSortIndex in the tree carries.
         */
        protected DataInputStream[] indexInputs = null;
        /**
         * When true, returning the last row closes the streams and deletes the sorted files.
         */
        private boolean closeOnEOF = true;
        
        /**
         * Tree set
         */
        private TreeSet<MergeSortIndex> treeSet;
        
        /**
         * A flag that holds whether there the last index on a temp file was read
         */
        private boolean[] endOfFiles;

        /**
         * Number of sorted files, which is also the length of the stream and end-of-file arrays.
         */
        int sortedFilesCount;
                        
        MergingRowIterator( long rows, List<File> indexFiles)
        {
        	this(rows, indexFiles, true);
        }
        /**
         * Constructor
         * @param rows The length of the rows in the collection
         * @param indexFiles The index files created during the sort.
         */
        MergingRowIterator ( long rows, List<File> indexFiles, boolean closeOnEOF)
        {        	
        	this.closeOnEOF = closeOnEOF;
        	
            totalRows = rows;
            sortedFilesCount = indexFiles.size();        
            indexInputs = new DataInputStream[sortedFilesCount];                                

            treeSet = new TreeSet<MergeSortIndex>();

            // initialize the endOfFile boolean
            endOfFiles = new boolean[sortedFilesCount];
            try
            {
            	
                // Priming the tree with the first record of each file makes its first element the
                // smallest row overall. A failure while opening or reading is rethrown unchecked.
                for( int i = 0 ; i < indexInputs.length ; i++ )
                {
                	indexInputs[i] = StreamFactory.getDataInputStream(indexFiles.get(i), useCompressedStream);

                    // Load the first tuple in each stream into the tree
                    add(treeSet, i, indexInputs);
                }
            }
            catch( Exception e)
            {
            	close();
            	throw new RuntimeException(e);
            }
        }
                                        
        /**
         * Add anything into the treeset from each temp file onto the tree in inputs[] array
         * @param tree treeset
         * @param streamIndex streamIndex
         * @param inputs inputs stream
         * @throws IOException IO exceptions
         * @throws ClassNotFoundException Class cast exception
         */
        private void add( Set<MergeSortIndex> tree, int streamIndex, DataInputStream[] inputs) 
        throws IOException, ClassNotFoundException {
        	
            // A stream that has reached its end-of-run marker or end of file is never read again.
            if( !endOfFiles[streamIndex] )
            {
	        	try
	        	{
	                // read the index into SortIndex object
	                SortIndex sortIndex = SortIndex.read(sortColumns, orders, inputs[streamIndex]);
	
	                // Reading stops at the first end-of-run marker, so only the first run in each
	                // file is ever returned. This is why sort merges files that may hold several
	                // runs.
	                if(sortIndex.isEndOfRun())
	                {
	                    endOfFiles[streamIndex] = true;
	                }
	                else
	                {
	                    // add the SortIndex object to a mergeSortindex
	                    MergeSortIndex msortIndex = new MergeSortIndex(streamIndex, sortIndex);
	    
	                    // add the msort index to the tree
	                    tree.add(msortIndex);
	                }
	        	}
	    		catch (EOFException e)
	    		{
	    			// Set eof to true and return
	    			endOfFiles[streamIndex] = true;
	    		}
            }
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#next()
         */
        public DataMap next()
        {
            // Removes the smallest head record, refills the tree from the same file, then returns
            // the row. If the tree is empty, first throws NoSuchElementException, which is caught
            // below.
            try
            {
                // Get the next item sorted in the treeset
                MergeSortIndex msi = treeSet.first();

                // remove that item
                treeSet.remove(msi);

                // Get the sortIndex
                SortIndex sortIndex = msi.getSortIndex();

                // add the msort index of the file where it should not be processed 
                // in further iterations
                add(treeSet, msi.getInputFileIndex(), indexInputs);

                // Attaches this sorter's orders to the record before it leaves the tree.
                sortIndex.setOrders(orders);

                // deserialize/create the datamap
                DataMap dataMap = sortIndex.getReference();
                
                // Records without an in-memory reference are rebuilt from their serialized bytes.
                if (dataMap == null)
                {
                	dataMap = serializer.deserialize(sortIndex.getData());
                }
                
                // Counting before the hasNext check makes the last row trigger close.
                rowsRead++;
                
                // Close the streams when end of file is reached
                if( !hasNext() && closeOnEOF)
                {
                	close();
                }
                
                return dataMap;
            }
            catch(Exception ioe)
            {
            	//Catches EOFException, IOException, ClassNotFoundException, but in any event, 
            	//it won't find anything more so close streams: 
                close();
                
                if (log.isDebugEnabled()) 
                {
                	log.debug(ioe);
                }
                
                // Any failure, including an empty tree, has already closed the streams and deleted
                // the files. It is reported as NoSuchElementException with the number of rows read
                // so far.
                throw new NoSuchElementException(ioe.toString() + " [rows read=" + rowsRead + "]");
            }
        }
        
        /**
         * Closes every opened stream, then deletes the sorted files. It reads the outer
         * sortedIndexFiles list, not the list passed to the constructor.
         */
        private void close()
        {
            // cleanly close all streams so they can be deleted
            for(DataInputStream indexInput : indexInputs)
            {
            	if (indexInput != null)
            	{
	                StreamFactory.silentClose(indexInput);
            	}
            }
            
            for (File sortedFile : sortedIndexFiles)
            {
            	if (sortedFile == null) continue;
            	if (sortedFile != null && sortedFile.exists())
            	{
            		sortedFile.delete();
            	}
            }
         }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext()
        {
            // Depends only on the row count. If the files hold fewer records than expected, next
            // fails instead of hasNext returning false.
            return rowsRead < totalRows;
        }

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#remove()
         */
        public void remove()
        {
            throw new UnsupportedOperationException("Cannot remove items from an externally sorted collection");
        }

        /**
         * Fallback cleanup for an iterator that is discarded before its last row.
         */
        protected void finalize()
        {
        	close();
        }
    }
}
