/*
 * Puts a malformed-record limit on a dataflow: decorate chooses the limit and registers a
 * MalformedRecordPortDecorator to run after the dataflow is built.
 */
package com.pb.spectrum.platform.server.runtime.core.job;

import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowDecorator;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;

public class MalformedRecordDataflowDecorator implements DataflowDecorator
{
    public static final String MAXIMUM_MALFORMED_RECORDS_PROPERTY = "maximum_malformed_records";

    private long maxMalformedRecords;

    public MalformedRecordDataflowDecorator(long maxMalformed)
    {
        this.maxMalformedRecords = maxMalformed;
    }

    @Override
    public void decorate(DataflowProcess dataflowProcess) throws Exception
    {
        long max = maxMalformedRecords;

        // A maximum_malformed_records setting on the dataflow overrides the constructor default;
        // for example, a default of 10 and a setting of "3" give 3. A non-numeric setting makes
        // Long.parseLong throw NumberFormatException out of decorate.
        String malformedStr = dataflowProcess.getSetting( MAXIMUM_MALFORMED_RECORDS_PROPERTY );
        if ( malformedStr != null )
        {
            max = Long.parseLong( malformedStr );
        }

        MalformedRecordPortDecorator malformedRecordDecorator = new MalformedRecordPortDecorator(
                dataflowProcess, max );
        dataflowProcess.addPostBuildVisitor( malformedRecordDecorator );
    }
}
