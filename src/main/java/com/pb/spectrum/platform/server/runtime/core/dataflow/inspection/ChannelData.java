/*
 * Holds the records captured on one channel during an inspection run, as two lists: maps before
 * the channel's field transform and maps after it. Each addData call appends one map to each list.
 * Both lists are synchronized, so several writing threads can add at the same time.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChannelData {
	
	private static final Log log = LogFactory.getLog(ChannelData.class);

	private String channelId;
	private List<Map> preTransformDataMaps;
	private List<Map> postTransformDataMaps;
	
	public ChannelData(String channelId) {
		this.channelId = channelId;
		this.preTransformDataMaps = Collections.synchronizedList(new ArrayList<Map>());
		this.postTransformDataMaps = Collections.synchronizedList(new ArrayList<Map>());
	}

	public String getChannelId() {
		return channelId;
	}

	public void addData(Map<String, String> preData, Map<String, String> postData) {
		if (log.isTraceEnabled()) {
			log.trace("Collecting input data for channel: " + channelId);
		}
		synchronized (this) {
			this.preTransformDataMaps.add(preData);
			this.postTransformDataMaps.add(postData);
		}
	}

	/**
	 * Returns the live list, not a copy; the marshaller reads it directly.
	 */
	public List<Map> getPreTransformDataMaps() {
		return preTransformDataMaps;
	}

	public List<Map> getPostTransformDataMaps() {
		return postTransformDataMaps;
	}

	@Override
	public String toString() {
		return "ChannelData{" +
			"channelId='" + channelId + '\'' +
			", preTransformDataMaps=" + preTransformDataMaps + 
			", postTransformDataMaps=" + postTransformDataMaps + 
			'}';
	}
	
}
