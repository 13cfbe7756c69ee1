/*
 * Aggregates the inspection results of one dataflow run: a map of ChannelData keyed by channel id,
 * plus the run's state and comments, which stay null until set.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataflowData {
	
	private Map<String, ChannelData> channels;
	private DataflowProcessState state;
	private List<String> comments;

	public DataflowData() {
		channels = Collections.synchronizedMap(new HashMap<String, ChannelData>());
	}

	public Collection<ChannelData> getChannels() {
		// This is a view backed by the map, so its order is the HashMap's and not the order in
		// which channels were added.
		return channels.values();
	}

	public void addChannel(String channelId) {
		assert channelId != null;
		// A repeated id replaces the existing entry with a fresh, empty ChannelData.
		channels.put(channelId, new ChannelData(channelId));
	}

	public ChannelData getChannel(String channelId) {
		assert channelId != null;
		return channels.get(channelId);
	}

	public DataflowProcessState getState() {
		return state;
	}
	
	public void setState(DataflowProcessState state) {
		this.state = state;
	}
	
	public List<String> getComments() {
		return comments;
	}
	
	public void setComments(List<String> comments) {
		this.comments = comments;
	}

	@Override
	public String toString() {
		return "DataflowData{" +
			"channels=" + channels + 
			", state=" + state + 
			", comments=" + comments + 
			'}';
	}
}
