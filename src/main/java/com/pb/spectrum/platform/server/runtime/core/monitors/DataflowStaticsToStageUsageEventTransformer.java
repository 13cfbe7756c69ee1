/*
 * Turns one dataflow run's statistics into a StageUsageEvent. It builds one StageUsageInfo per
 * stage, carrying the counts, timings and options, and then wraps them with the run's user, id,
 * mode, remote flag and elapsed time.
 */
package com.pb.spectrum.platform.server.runtime.core.monitors;

import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.DataflowStatistics;
import com.pb.spectrum.platform.server.runtime.api.dataflow.statistics.StageStatistics;
import com.pb.spectrum.platform.server.runtime.api.stage.monitor.StageUsageEvent;
import com.pb.spectrum.platform.server.runtime.api.stage.monitor.StageUsageInfo;

import java.util.ArrayList;
import java.util.List;

public class DataflowStaticsToStageUsageEventTransformer {
	
	public StageUsageEvent convert(DataflowStatistics statistics){
		List<StageUsageInfo> stageUsage = new ArrayList<StageUsageInfo>();
		// Stages appear in the iteration order of the statistics map's values. A run with no stage
		// entries yields an event with an empty list.
		for (StageStatistics stageStats : statistics.getStatistics().values()){
			StageUsageInfo usageInfo = new StageUsageInfo(stageStats.getStageName(), stageStats.getStageLabel(), stageStats.recordsRead(), stageStats.recordsWritten(),stageStats.getElapsedTime(), stageStats.getProcessingTime());
			usageInfo.setOptions(stageStats.getOptions());
			stageUsage.add(usageInfo);
		}
		return new StageUsageEvent(statistics.getUser(), statistics.getDataflowId(),statistics.getRunMode(), statistics.isRemote(), statistics.getElapsed(),stageUsage);
	}
	
}
