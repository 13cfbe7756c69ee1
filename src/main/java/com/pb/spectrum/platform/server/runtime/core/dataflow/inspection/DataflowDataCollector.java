/*
 * Sets up the channel list for an inspection run and routes captured records into it. The
 * constructor registers one empty ChannelData for each channel definition of the version. addData
 * then files each pre/post pair under its channel.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.Map;
import java.util.Set;

public class DataflowDataCollector {
	
	private DataflowData dataflowData;
	
	public DataflowDataCollector(DataflowVersionDefinition dataflowVersionDefinition) {
		dataflowData = new DataflowData();
		assert dataflowVersionDefinition != null;
		Set<DataflowChannelDefinition> dataflowChannelDefinitions = dataflowVersionDefinition.getChannels();
		for (DataflowChannelDefinition dataflowChannelDefinition: dataflowChannelDefinitions) {
			dataflowData.addChannel(dataflowChannelDefinition.getChannelId());
		}
	}
	
	public DataflowData getDataflowData() {
		return dataflowData;
	}

	public void addData(String channelId, Map preData, Map postData) {
		assert channelId != null;
		assert preData != null;
		assert postData != null;
		ChannelData channelData = dataflowData.getChannel(channelId);
		// Ids not registered at construction are dropped silently rather than creating a new
		// entry.
		if (channelData != null) {
			channelData.addData(preData, postData);
		}
	}
}
