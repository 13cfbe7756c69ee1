/*
 * Receives statistics snapshots from the decorator: periodic ones during a batch run and a final
 * one at completion.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.statistics;

import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;

public interface DataflowStatisticsDispatcher {
    void dispatch(DataflowStatistics dataflowStatistics);
}
