/*
 * Wraps an output port so that each write is timed and counted in a PortStatistics object, which
 * is marked finished when the port closes.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.PortStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;

public class PortStatisticsOutputPortProxy extends OutputPortProxySupport {

    private PortStatistics portStatistics;

    public PortStatisticsOutputPortProxy(PortStatistics stats) {
        portStatistics = stats;
    }

    @Override
    public void write(DataMap data) {
        portStatistics.start();
        long start = System.nanoTime();
        super.write(data);
        long elapsed  = System.nanoTime() - start;
        portStatistics.adjust(elapsed);
        portStatistics.incrementCount("F".equals(data.get("Status")));
    }

    @Override
    public void close() {
        // Finish is recorded before the underlying close, so it is recorded even if close throws.
        portStatistics.finish();
        super.close();
    }
}
