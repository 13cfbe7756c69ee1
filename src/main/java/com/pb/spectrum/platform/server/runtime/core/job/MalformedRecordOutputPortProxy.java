/*
 * Wraps an output port so that every record written to it adds to a malformed-record count shared
 * across the dataflow. When the count reaches the maximum, the proxy fails the dataflow. Proxies
 * that share one MutableLong enforce a single limit for the whole dataflow rather than one per
 * port.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;
import com.pb.spectrum.platform.server.runtime.core.util.MutableLong;

public class MalformedRecordOutputPortProxy extends OutputPortProxySupport
{
    private DataflowProcess dataflowProcess;
    private MutableLong dataflowMalformedRecords;
    private long maximumMalformedRecords;

    /**
     * New instance
     * 
     * @param dataflowProcess
     *            Stage dataflow
     * @param dataflowMalformedRecords
     *            Dataflow wide malformed record count
     * @param maximumMalformedRecords
     *            Maximum number of malformed records allowed
     */   
    public MalformedRecordOutputPortProxy(DataflowProcess dataflowProcess,
            MutableLong dataflowMalformedRecords, long maximumMalformedRecords)
    {
        assert dataflowProcess != null;
        assert dataflowMalformedRecords != null;

        this.dataflowProcess = dataflowProcess;
        this.maximumMalformedRecords = maximumMalformedRecords;
        this.dataflowMalformedRecords = dataflowMalformedRecords;
    }

    /**
     * Forward <code>DataMap</code> to this output port's listeners and increment malformed record count
     * 
     * @param data
     *            Record to send
     */
    @Override
    public void write(DataMap data)
    {
        super.write(data);
        // The record is forwarded before it is counted, so the record that reaches the limit is
        // still delivered.
        long newMalformedRecords = this.dataflowMalformedRecords.increment(1L);

        // The dataflow fails when the count reaches the maximum, not only when it exceeds it, and
        // a maximum of 0 or less turns the check off. For example, with a maximum of 3, the third
        // record triggers fail, and so does every later write.
        if ( (newMalformedRecords >= this.maximumMalformedRecords)
                && (this.maximumMalformedRecords > 0) )
        {
            try 
            {
                this.dataflowProcess.fail("Maximum number of malformed records has been exceeded.");
            }
            catch (Exception e)
            {
                // Any exception from fail is rethrown unchecked to the stage that called write.
                throw new RuntimeException(e);
            }
        }
    }
}
