/*
 * Counts every record written through the output port it wraps as malformed and reports that count
 * to the progress monitor; it is attached to error ports, so succeeded and failed are always zero.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobProgressOutputPortProxy extends OutputPortProxySupport implements JobProgressListener
{
    private static Logger logger = LoggerFactory.getLogger(JobProgressOutputPortProxy.class);

    private AtomicLong malformedRecords = new AtomicLong(0);

    @Override
    public void write(DataMap data)
    {
        malformedRecords.incrementAndGet();
        super.write(data);
    }

    @Override
    public long getRecordsSucceeded()
    {
        return 0;  // an output port is not succeeded
    }

    @Override
    public long getRecordsFailed()
    {
        return 0; // an output port is not failed
    }

    @Override
    public long getRecordsMalformed()
    {
        // Returns the writes since the previous call and resets the counter to zero.
        return malformedRecords.getAndSet(0);
    }

}
