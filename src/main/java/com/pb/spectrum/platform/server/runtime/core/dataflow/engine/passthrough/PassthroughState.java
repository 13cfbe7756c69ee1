/*
 * Holds the shared read and write state behind one passthrough stage's port proxies. Each output
 * write is cached per port and emitted later, merged onto the most recent input record. That
 * happens at the next read, when the same port is written again, or on release or clear. Every
 * method synchronizes on the instance because the proxies of all ports share it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.passthrough;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * maintains cached read and write state
 * 
 */
public class PassthroughState
{
    private static final String[] STATUS_FIELDS = {
            "Status",
            "Status.Code",
            "Status.Description"};
    
    private DataMap lastInputRecord;
    private IdentityHashMap<OutputPort, DataMap> cachedWrites = new IdentityHashMap<OutputPort, DataMap>();
    private AtomicLong writes = new AtomicLong(0);
    
    public synchronized DataMap read(InputPort inputPort)
    {
        // Pending writes belong to the previous input record, so they must be flushed before
        // lastInputRecord is replaced.
        release();
        DataMap dataMap = inputPort.read();
        lastInputRecord = dataMap;
        return dataMap;
    }


    public synchronized void write(OutputPort outputPort, DataMap data)
    {
        long numWrites = writes.incrementAndGet();
        // A second write to the same port before the next read flushes the earlier cached write
        // first, so it is not overwritten.
        release(outputPort,numWrites);
        
        cachedWrites.put(outputPort, data);
    }
    
    public synchronized void release()
    {
        long numWrites = writes.getAndSet(0);
        
        Set<OutputPort> portsToRelease = new HashSet<OutputPort>(cachedWrites.keySet());
        for (OutputPort outputPort : portsToRelease)
        {
            //this will remove the data from the cache and write it to the port
            release(outputPort, numWrites);
        }
    }
    
    public synchronized boolean release(OutputPort outputPort, long numWrites)
    {
        DataMap write = cachedWrites.remove(outputPort);
        if(write != null)
        {
            DataMap localRead = lastInputRecord;
            // If two outputs were written after one read, the count is 2, so each gets its own
            // clone instead of sharing one mutated map; with a single write, the input record
            // itself is merged and emitted.
            if (numWrites > 1) 
            {
                localRead = lastInputRecord.clone(); 
            } 

            outputPort.write(doPassthrough(localRead, write));
        }
        return (write != null);
    }
    
    public synchronized void clear()
    {
        release();
        lastInputRecord = null;
        writes.set(0);
    }
    
    
    private DataMap doPassthrough(DataMap read, DataMap write)
    {
        //do passthrough fields.
        read.putAll(write);
        
        //override passthrough fields for failed records.
        if ("F".equals(write.get("Status")))
        {
            // For a failed write, the status fields are set again from the write after putAll, so
            // the output's status comes from the write rather than the input.
            for (int x=0; x < STATUS_FIELDS.length; x++)
            {
                read.put(STATUS_FIELDS[x], write.get(STATUS_FIELDS[x]));
            }
        }
        
        return read;
    }
}
