/*
 * Counts records read through an input port, classing each by its Status field, and reports the
 * counts to the progress monitor.
 */
package com.pb.spectrum.platform.server.runtime.core.job.impl.decorator.progress;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortProxySupport;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobProgressInputPortProxy extends InputPortProxySupport implements JobProgressListener
{
    private static Logger logger = LoggerFactory.getLogger(JobProgressInputPortProxy.class);

    private AtomicLong succeededRecords = new AtomicLong(0);
    private AtomicLong failedRecords = new AtomicLong(0);

    @Override
    public DataMap read()
    {
        DataMap data = super.read();
        if (data != null)
        {
            String status = (String) data.get("Status");
            // Only the exact value F counts as failed; a missing Status or any other value counts
            // as succeeded, and a null read counts nothing.
            if ("F".equals(status))
            {
                failedRecords.incrementAndGet();
            }
            else
            {
                succeededRecords.incrementAndGet();
            }
        }
        return data;
    }

    @Override
    public long getRecordsSucceeded()
    {
        // Returns the count since the previous call and resets it to zero, so only one poller may
        // read these or the counts are split between callers.
        return succeededRecords.getAndSet(0);
    }

    @Override
    public long getRecordsFailed()
    {
        return failedRecords.getAndSet(0);
    }

    @Override
    public long getRecordsMalformed()
    {
        return 0;  // an input port is not malformed
    }


}
