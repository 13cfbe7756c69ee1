/*
 * Sorts rows spread across p input files by repeatedly merging sorted runs through a set of
 * temporary files. The constructor places p new temp files at indexes 0..p-1 and the p caller
 * files at p..2p-1. sort() calls merge() once per pass; each pass reads one group of p files and
 * writes the other, and the groups swap for as long as merge() reports that some output file got
 * more than one run. merge() keeps one pending row per input in a TreeSet and always writes the
 * smallest. It then refills from the same input through add(), which records end-of-run and
 * end-of-file state in the shared flag arrays.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.sort.SortColumn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MergeSort implements a polyphase merge sort for large datasets.
 */
public class MergeSort
{
    /**
     * Number of rows written to one run between explicit flushes of the output stream; a run of
     * 25000 rows is flushed after rows 10000 and 20000.
     */
    private static final int RESET_INTERVAL = 10000;
    private static Log log = LogFactory.getLog(MergeSort.class);
    // There are 2*p input/output files and 2*p file streams
    // The two groups of p files swap between input and output on each merge pass
    // This way each file gets read and then written
    private long n; // Number of rows to sort
    private int p; // Number of input/output files
    private SortColumn[] sortColumns;
    private int[] orders;
    private boolean useCompressedStream;
    private File[] files;
    /**
     * Per-input flags indexed 0..p-1, relative to the current input group; merge() recreates both
     * at its start, and endOfRuns again before each new run, so flags from a previous pass or run
     * never carry over.
     */
    boolean[]endOfRuns; //initialized to false
    boolean[] endOfFiles; //initialized to false
    /**
     * Controls the pass loop in sort(); merge() clears it at its start and sets it only after the
     * output files have wrapped around and a further run has completed.
     */
    boolean multipleRuns = true;
    /**
     * Number of files in the last-written output group that hold merged runs, counted from that
     * group's offset; sort() returns exactly this many files.
     */
    int outputFileCount = 0;
    /**
     * Set when the output index wraps from p-1 back to 0, meaning the next run will land in a file
     * that already holds one.
     */
    private boolean multipleRunsFlag; // there are more than 1 run in a file
    private static final String TEMP_FILENAME = "merge";
    /**
     * Creates p temporary files for output; the p unsorted files serve as the initial input.
     * 
     * @param unsortedFiles List of unsorted files to sort.
     * @param p number of paths.
     * @param sortColumns
     * @param orders sort order for each sort column.
     * @param rows - number of rows to sort
     * @param useCompressedStream true = use compressed stream
     * @throws IOException
     */
    public MergeSort(ArrayList<File> unsortedFiles, int p, SortColumn[] sortColumns, int[] orders, long rows,
        boolean useCompressedStream) throws IOException 
    {
        this.useCompressedStream = useCompressedStream;
        n=rows;
        this.p=p;
        this.sortColumns = sortColumns;
        this.orders=orders;
        
        assert unsortedFiles != null;
        assert p >= 1;
        assert sortColumns != null;
        assert orders != null;

        if (log.isDebugEnabled()) {
            log.debug("p="+p);
            log.debug("sortColumns="+ArrayUtils.toString(sortColumns));
            log.debug("orders="+ArrayUtils.toString(orders));
        }
        // since we have to create p number of temp files, set them for deletion on exit
        // we don't delete the input files (which is the last p files)
        files=new File[2*p];
        // unsortedFiles must hold at least p files, and only the first p are used; with p=2 the
        // array becomes [temp0, temp1, unsorted0, unsorted1], so the first pass reads from offset
        // 2 and writes to offset 0.
        for (int i = 0; i < 2*p; i++) {
            if (i < p) {
                files[i] = File.createTempFile(TEMP_FILENAME, null, SortSystemUtils.SORT_TEMP_DIR);
                // Only the temp files are marked for deletion on exit; the caller's files are not.
                files[i].deleteOnExit();
            }
            else
                files[i] = unsortedFiles.get(i-p);
        }
    }
    
    
    /**
     * Sorts the files given.
     * @return the sorted files.
     * @throws IOException 
     * @throws ClassNotFoundException 
     */
    public List<File> sort() throws IOException, ClassNotFoundException {
        List<File> result = new ArrayList<File>(p);
        // The first pass reads the caller files in the upper half and writes the temp files in the
        // lower half.
        int inputFileOffset = p;
        int outputFileOffset = 0;
        try {
            // This is where all the action is
            int size=0;
          while (multipleRuns) {
            size=merge(inputFileOffset, outputFileOffset);
            assert size < n;
            // Groups are swapped only when another pass follows, so after the loop
            // outputFileOffset still points at the group written last.
            if (multipleRuns) {
              // swap the input and output file groups
              inputFileOffset = inputFileOffset == 0 ? p : 0;
              outputFileOffset = outputFileOffset == 0 ? p : 0;
              assert (inputFileOffset == 0 && outputFileOffset == p || inputFileOffset == p && outputFileOffset == 0);
            }
          }
            for (int i = 0; i < outputFileCount; i++) {
                result.add(files[i + outputFileOffset]);
            } // for
        } finally {
            // delete resources not in result
            for (int i = 0; i < p; i++) {
                // Only the temp group (0..p-1) is cleaned up, and temp files in the result
                // survive; if a pass throws, result is empty or partial, so the temp files are
                // removed. Files in the caller group are never deleted here, even when they held
                // intermediate runs.
                int offset = i;
                if ((files[offset] != null) && (!result.contains(files[offset]))) {
                    delete("MergeSort temporary file["+ i + "]", files[offset]);
                }
            } // for
        } // try
        return result;
    } // sort()
    
    /**
     * Attempts to read a indexed row from input stream.
     * 
     * @param indexRows row set to add row to
     * @param inputFile input file index
     * @param dis input streams on which the sorted indexes are located
     * @throws ClassNotFoundException 
     */
    private void add(Set indexRows, int inputFile, DataInputStream[] dis) throws IOException, ClassNotFoundException {
        
        // Once an input has hit its end-of-run marker or end of file, it adds nothing more until
        // setEndOfRuns() starts the next run, so the tree holds at most one row per input at a
        // time.
        if (!endOfFiles[inputFile] && !endOfRuns[inputFile]) {
            try {
                SortIndex index = SortIndex.read(sortColumns, orders, dis[inputFile]); 
                // The end-of-run marker is not put in the tree; that is what lets the tree drain
                // empty once every input has finished its current run.
                if (index.isEndOfRun() ) {
                    endOfRuns[inputFile] = true;
                }
                else {
                    // make sure we know which input file it came from
                    MergeSortIndex msi = new MergeSortIndex(inputFile, index);
                    indexRows.add(msi);
                }
            }
            catch (EOFException e) {
                // End of file is detected only through the exception, on the first read past the
                // last record.
                endOfFiles[inputFile]=true;
            }
        }                
    }
    

    /**
     * Sets the endOfRuns flag for each input stream to false
     */
    private void setEndOfRuns() {
      endOfRuns = new boolean[p];
    }
    /**
     * Sets the endOfFiles flag for each input file to false
     */
    private void setEndOfFiles() {
      endOfFiles= new boolean[p];
    }
    
    /**
     * Determines whether each file has been set to endOfFile.
     * If this method returns true then there are no more runs to be merged.
     * 
     * @return true when all files have been set to endOfFile
     */
    private boolean getEndOfFiles() {
        // True only if every one of the p inputs has reached end of file in this pass.
        for (int i = 0; i < p; i++) {
            if (endOfFiles[i] == false) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Performs a k-way (p-way) merge sort of all input files to all output files
     * 
     * @param inputFileOffset starting index of input files
     * @param outputFileOffset starting index of output files
     * @return the length of the longest run written
     * @throws IOException
     * @throws ClassNotFoundException 
     */
    private int merge(int inputFileOffset, int outputFileOffset) throws IOException, ClassNotFoundException {
      int runLength = 0;
      int maxRunLength = 0;
      // Ordered by MergeSortIndex.compareTo, whose tie-break on input index keeps equal keys from
      // different inputs as separate entries instead of collapsing them.
      TreeSet tree = new TreeSet();
      DataInputStream[]dis = new DataInputStream[p];
      DataOutputStream[] dos = new DataOutputStream[p];
      try {
          setEndOfFiles();
          setEndOfRuns();
          // Reset so that each pass decides afresh whether another pass is needed.
          multipleRuns = false;
          multipleRunsFlag = false;
        // Load initial runs
        for (int i = 0; i < p; i++) {
            // init input io binary streams
            dis[i] = StreamFactory.getDataInputStream(files[i + inputFileOffset], useCompressedStream);
            // Primes the tree with the first row of each input's first run.
            add(tree, i, dis);
        }
        // inner loop:
        // repeatedly pick smallest value from each input
        // until nothing is left
        for (int i = 0; i < p; i++) {
            dos[i] = StreamFactory.getDataOutputStream(files[i + outputFileOffset], useCompressedStream);
        }
        int outputFile = 0;
        while (true) {
            if (tree.size() > 0) {
              // first() is the smallest pending row across all inputs; removing it and then
              // reading the next row from the same input keeps one candidate per input.
              MergeSortIndex msi=(MergeSortIndex)tree.first();
              tree.remove(msi);
              // write to output file which is still open
              SortIndex.write(msi.getSortIndex(), sortColumns, dos[outputFile]);
              ++runLength;
              if (runLength % RESET_INTERVAL == 0) {
                  dos[outputFile].flush();
              }
              // fill the tree again with the current input file object
              add(tree, msi.getInputFileIndex(), dis);
            }
            else {
                // write end of run then determine if there are more data to read
                SortIndex.writeEndOfRun(dos[outputFile]);
                // An empty tree means every input has finished its current run, so the merged run
                // has just been closed with a marker. The pass then ends if the run had 0 rows (no
                // inputs had another run), covered all n rows, or every input is at end of file.
                maxRunLength = Math.max(maxRunLength, runLength);
                // if runLength is at least n, we have finished sorting n rows;
                // if runLength == 0, the run was empty;
                // if getEndOfFiles(), all files have been read (endOfFiles is all true)
                if (runLength == 0 || runLength >= n || getEndOfFiles()) {
                    if (runLength > 0 && !multipleRunsFlag) {
                        outputFileCount = outputFile + 1;
                    }
                    break;
                }
                // another run could possibly exist becaue there is one more run than output file(s)
                // this means that we must step down the output file on the next run
                if (multipleRunsFlag) {
                  // The outputs have wrapped and another run has completed without ending the
                  // pass, so some output file now holds a second run and sort() must merge again.
                  // With p=2, R1 goes to file 0 and R2 to file 1 (the wrap sets the flag); R3 then
                  // lands in file 0 again, and its completion sets this.
                  multipleRuns = true;
                }
                runLength = 0;
                // otherwise reset run flag and add all sort index string to tree
                setEndOfRuns();
                // Starts the next run on every input; add() skips inputs already at end of file.
                for (int i = 0; i < p; i++) {
                    add(tree, i, dis);
                }
                // Counts only runs that hold rows, so a closing empty run written to the next
                // file is not counted.
                outputFileCount = outputFile + 1; // keep track of how many output files we used up to this point
                ++outputFile;
                // Output files are filled round-robin, one run per file per cycle.
                if (outputFile == p) 
                  { outputFile = 0; multipleRunsFlag = true; } 
            }
        }
        } finally {
            // Every stream slot is passed to silentClose even if opening or writing failed
            // partway, including slots that were never opened.
            if (dos != null) {
                for (int i = 0; i < dos.length; i++) {
                    StreamFactory.silentClose(dos[i]);
                }
            }
            if (dis != null) {
                for (int i = 0; i < dis.length; i++) {
                    StreamFactory.silentClose(dis[i]);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("maxRunLength="+maxRunLength);
        }
        // Returned to sort() as the size of the pass.
        return maxRunLength;
    } // merge()
    
    /**
     * Deletes a file and logs the outcome. A null file is ignored, a null description is left out
     * of the message, and a failed delete is only logged, never thrown.
     */
    public void delete(String description, File file) {
        if (file != null) {
            if (file.delete()) {
                if (log.isTraceEnabled()) {
                    log.trace("Deleted " + (description == null?"":description + " ") + file);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to delete " + (description == null?"":description + " ") + file);
                }
            }   
        }
    } // delete
} // MergeSort
