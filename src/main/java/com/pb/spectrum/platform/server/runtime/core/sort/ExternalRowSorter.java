/*
 * Sorts rows that are too many to hold in memory. It buffers them as sort indexes, writes each
 * full buffer as a sorted run to temp files, and hands those files to an ExternalSorter for
 * merging and iteration. Runs are spread over at most nTempFiles files in rotation. Once the
 * rotation wraps, a file holds more than one run, and multipleRuns tells the ExternalSorter that a
 * merge pass is needed. Call add or addAll first, then sort once, then getRowIterator; add or sort
 * after sorting throws SortException.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sorts rows based on pre-defined columns. This class is useful when the
 * dataset is too large to be sorted in-memory. The number of temporary files
 * (nTempFiles) allocated to sorting of runs can be adjusted to improve
 * performance. File compression of the runs can be turned off through the
 * useCompressedStream constructor argument.
 *
 *
 */
public class ExternalRowSorter implements RowSorter
{
	/**
	 * Chooses compressed or plain run streams. It is passed on to ExternalSorter so the files are
	 * read back with the same encoding.
	 */
	private boolean useCompressedStream;
    
    /**
     * Size of the internal in-memory sort buffer before a run is written to disk
     */
	private int internalSortThreshold;
    
	/**
	 * Number of temporary files allocated to store sort runs
	 */
    private int nTempFiles;    

    /**
     * Array of sort columns to facilitate quicky access
     */
    private List<SortColumn> sortColumns = null;
    
    /**
     * Array of orders to facilitate quicky access
     */
    private int[] orders = null;

    /**
     * Temp files representing runs created in-memory
     */
    private ArrayList<File> indexFiles = null;
    
    /**
     * Current streams representing runs created in-memory
     */
    private ArrayList<DataOutputStream> indexOutputs = null;

    /**
     * Number of rows inserted into the sorter
     */
    private long rows = 0;

    /**
     * Rows not yet written; replaced by a new list after every run is written.
     */
    private ArrayList<SortIndex> indexElements;
    /**
     * Turns each buffered DataMap into bytes before it is written to a run. It is also passed to
     * ExternalSorter to rebuild the rows.
     */
    private DataMapSerializer serializer;

    /**
     * Sorter that handles merging of runs and sorted iteration
     */
    private ExternalSorter sort;  
    
    /**
     * Index of the temp file the next run is written to
     */
    private int counter;
    
    private DataMapFactory dataMapFactory;   
    
    /**
     * If multiple runs exists, runs we be merged and a new sorter must be used
     */
    private boolean multipleRuns = false;
    
    /**
     * Set when the temp-file rotation wraps. Only the next written run sets multipleRuns, so a
     * rotation that ends exactly at the last run does not trigger a merge.
     */
    private boolean multipleRunsMarker;
    
    /**
     * Derives one direction value per sort column and prepares an empty buffer sized to the
     * threshold. No temp file exists until the first run is written.
     */
    public ExternalRowSorter(List<SortColumn> sortColumns, int internalSortThreshold, 
    		int nTempFiles, boolean useCompressedStream, DataMapFactory dataMapFactory)
    {
    	
    	this.useCompressedStream = useCompressedStream;
        
        serializer = SerializerFactory.createSerializer(dataMapFactory);
               
        this.internalSortThreshold = internalSortThreshold;
        this.nTempFiles = nTempFiles;
        this.sortColumns = sortColumns;
        this.dataMapFactory = dataMapFactory;
        
        orders = new int[sortColumns.size()];
        for(int i = 0; i < sortColumns.size(); i++) 
        {
        	orders[i] = SortIndex.signum(sortColumns.get(i).getOrder()); 
        }
        
        indexElements = new ArrayList<SortIndex>(internalSortThreshold);
       
        // These are indices to the tempFiles / indexOutputs arrays
        counter = 0;
        
        // Create temporary files and pipe arrays			
        indexFiles = new ArrayList<File>();
        // Kept parallel to indexFiles: the stream at a given position writes the file at the same
        // position.
        indexOutputs = new ArrayList<DataOutputStream>(nTempFiles);
    }
    
    /**
     * Wraps the map in a DataMap and goes through the DataMap add, so the same sorted check
     * applies.
     */
    public void add( Map data ) throws SortException
    {
        this.add(dataMapFactory.create(data) );
    }

    /**
     * Appends a batch of ready-made sort indexes and writes the whole buffer as one run at once,
     * whatever its size. Any rows buffered earlier share that run. Failures are rethrown
     * unchecked.
     */
    public void addAll( List<SortIndex> sia)
    {
    	try
    	{
	    	indexElements.addAll(sia);
	    	rows += sia.size();
	    	writeIndex();
    	}
    	catch (Exception e)
    	{
    		throw new RuntimeException (e);
    	}
    }
    
	/* 
	 * (non-Javadoc)
	 * @see com.g1.dcg.stage.sort.RowSorter#add(com.g1.dcg.stage.DataMap)
	 */
	public void add( DataMap dataMap ) throws SortException
    {
        // Check if the rows have already been sorted for this sorter
        if(isSorted())
        {
            throw new SortException("Cannot add rows after sorting has taken place");
        }
        
        try
        {
	        // The index holds the DataMap itself; its bytes are produced only when the run is
	        // written.
	        SortIndex sortIndex = new SortIndex(null, dataMap, 
	                sortColumns.toArray(new SortColumn[sortColumns.size()]), orders);

	        // Add object to buffer
	        indexElements.add(sortIndex);

	        // This count is handed to ExternalSorter, whose iterator stops after exactly this many
	        // rows, so it must match the number of rows written to runs.
	        rows++;

	        // If size of buffer > sort threshold then dump data
	        if(indexElements.size() >= internalSortThreshold)
	        {
	            writeIndex();
	        }
        }
        catch (Exception e)
        {
        	throw new RuntimeException (e);
        }
    }
 
    /*
     * (non-Javadoc)
     * @see com.g1.dcg.stage.sort.RowSorter#sort()
     */
    public void sort() throws SortException
    {
        // Check if the rows have already been sorted for this sorter
        if (isSorted())
        {
            throw new SortException("Cannot sort again after sorting has taken place");
        }

        try
        {
            // if there is a partial list of objects left to be dumped then dump
            if(indexElements.size() > 0)
            {
                writeIndex();
            }
               
            // Close all output streams
            for(DataOutputStream indexOutput : indexOutputs)
            {
            	StreamFactory.silentClose(indexOutput);
            }
            
            // Initialize sorter with the nTempFiles generated earlier 
            sort = new ExternalSorter(serializer, indexFiles, 
                    sortColumns.toArray(new SortColumn[sortColumns.size()]), rows, this.useCompressedStream, 
                    multipleRuns);
            
            // Merges the runs when multipleRuns is set; otherwise the files are used as they are.
            sort.sort();
        }
        catch (IOException e)
        {
            throw new SortException(e);
        }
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

    public long getCount()
    {
        // Counts rows from both add and addAll.
        return rows;
    }
    
    private boolean isSorted()
    {
        return sort != null;
    }
         
    /**
     * Writes sorted in-memory buffer to a run.
     * @throws IOException IO exceptions
     */
    private void writeIndex() throws IOException
    {
    	// Records a second run in one file. With nTempFiles 3, runs one to three fill files 0 to 2
    	// and arm the marker; the fourth run sets multipleRuns before it goes into file 0.
    	if (multipleRunsMarker)
    	{
    		multipleRuns = true;
    	}
    	
        // A new temp file is created only during the first rotation. After the counter resets, the
        // existing files and their still-open streams are reused.
        if (counter >= indexFiles.size()){
            File indexFile = File.createTempFile(INDEX_INPUT_FILENAME, null, SortSystemUtils.SORT_TEMP_DIR);
            // Deletion at JVM exit covers any file the ExternalSorter does not delete.
            indexFile.deleteOnExit();
            DataOutputStream indexOutput = StreamFactory.getDataOutputStream(indexFile, this.useCompressedStream);
            indexFiles.add(indexFile);
            indexOutputs.add(indexOutput);
        }

        // assume all files are open which is necessary
        DataOutputStream indexOutput = indexOutputs.get(counter % nTempFiles);
                        
        SortIndex[] anArray = new SortIndex[indexElements.size()];
        indexElements.toArray(anArray);                       
       
        // Sorting the buffer by SortIndex's natural ordering puts each run on disk in sort order.
        Arrays.sort(anArray);   
                       
        for( SortIndex index : anArray)
        {
        	// Indexes that still hold only a DataMap are serialized now; batches from addAll may
        	// already carry bytes.
        	if (index.getData() == null)
        	{
        		index.serialize(serializer);
        	}
        	
            SortIndex.write(index, sortColumns.toArray(new SortColumn[sortColumns.size()]), indexOutput);
        }
        	
        // The end-of-run marker lets a reader tell where this run stops in a file that may hold
        // several runs.
        SortIndex.writeEndOfRun(indexOutput);
        indexOutput.flush();

        // Create a new list to dump data
        indexElements = new ArrayList<SortIndex>(internalSortThreshold);

        // Check counter and reset
        counter++;
        // The counter is incremented first, so it resets to 0 after every nTempFiles runs, and the
        // reset also arms the marker.
        if (counter > 0 && counter % nTempFiles == 0)
        {
            counter = 0;
            multipleRunsMarker = true;
        }
    }
       
    /**
     * Marker for mulitple runs
     * @return true if more than one run was written to a temp file
     */
    public boolean isMultipleRuns()
    {
    	// True only once some temp file has received more than one run.
    	return multipleRuns;
    }
    
    /**
     * Prefix for the temp run files created in the sort temp directory.
     */
    private static final String INDEX_INPUT_FILENAME = "tmpsorter_index";
}
