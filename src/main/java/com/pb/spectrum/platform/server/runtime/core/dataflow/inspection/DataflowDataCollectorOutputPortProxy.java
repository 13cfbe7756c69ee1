/*
 * Wraps an output port so that every record passing through a collected channel is tagged and
 * sampled before it is forwarded. A write stamps the record's correlation info with the channel id
 * and this proxy's running count, then makes two copies. It runs the logical transformer over one
 * copy and the channel transformer over the other, and hands the pair to the
 * DataflowDataCollector. After close, records are still forwarded but no longer sampled.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DataflowDataCollectorOutputPortProxy extends OutputPortProxySupport {

    private String channelId;
    private ChannelFieldTransformer preFieldTransformerList;
    private ChannelFieldTransformer postFieldTransformerList;

    private DataflowDataCollector collector;
    /**
     * Per-proxy counter: the first record gets index 1 and the third gets 3.
     */
    private AtomicInteger incrementer = new AtomicInteger();
    private DataMapFactory dataMapFactory = new DefaultDataMapFactory();

    private boolean closed = false;

    public DataflowDataCollectorOutputPortProxy(String channelId, ChannelFieldTransformer preFieldTransformerList, ChannelFieldTransformer postFieldTransformerList, DataflowDataCollector collector) {
        this.channelId = channelId;
        this.preFieldTransformerList = preFieldTransformerList;
        this.postFieldTransformerList = postFieldTransformerList;
        this.collector = collector;
    }
    
	@Override
	public void close(){
		closed = true;
		super.close();
	}

    @Override
    public void write(DataMap data) {
    	if (data != null && !closed) {
	    	// Records reaching this proxy must be DefaultDataMap instances, because of this cast;
	    	// tagging happens before the copies are made.
	    	DefaultDataMap defaultDataMap = (DefaultDataMap) data;
	    	defaultDataMap.getCorrelationInfo().addCorrelation(channelId, incrementer.incrementAndGet());
	        Map preTransformDataMap = dataMapFactory.create(data);
	        preFieldTransformerList.transform(preTransformDataMap);
	        Map postTransformDataMap = dataMapFactory.create(data);
	        postFieldTransformerList.transform(postTransformDataMap);
	        collector.addData(channelId, preTransformDataMap, postTransformDataMap);
    	}
        // Forwarding happens whether or not the record was sampled, null records included.
        super.write(data);
    }

}
