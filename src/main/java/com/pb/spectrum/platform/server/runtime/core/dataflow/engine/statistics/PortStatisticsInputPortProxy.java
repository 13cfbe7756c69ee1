/*
 * Wraps an input port so that each read is timed and counted in a PortStatistics object.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.PortStatistics;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.InputPortProxySupport;

public class PortStatisticsInputPortProxy extends InputPortProxySupport {

    private PortStatistics portStatistics;

    public PortStatisticsInputPortProxy(PortStatistics stats) {
        portStatistics = stats;
    }


    @Override
    public DataMap read() {
        DataMap data = null;

        portStatistics.start();
        long start = System.nanoTime();
        data = super.read();
        long elapsed = System.nanoTime() - start;
        portStatistics.adjust(elapsed);
        // A record whose Status is "F" counts as failed; a null read means input has ended, so the
        // port is marked finished.
        if (data != null) {
            portStatistics.incrementCount("F".equals(data.get("Status")));
        } else {
            portStatistics.finish();
        }
        return data;
    }
}
