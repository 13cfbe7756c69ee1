package com.pb.spectrum.platform.server.config.api.dataflow;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a port's channel as the channel id; on reading, the port gets a stand-in holding only
 * the id, which DataflowVersionDefinition replaces with the channel of that id after reading.
 */
class ChannelReferenceAdapter extends XmlAdapter<String, DataflowChannelDefinition> {

    @Override
    public DataflowChannelDefinition unmarshal(String channelId) {
        return channelId != null ? new DataflowChannelDefinition(channelId) : null;
    }

    @Override
    public String marshal(DataflowChannelDefinition channel) {
        return channel != null ? channel.getChannelId() : null;
    }
}
