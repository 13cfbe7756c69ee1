package com.pb.spectrum.platform.server.common.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.g1.dcg.stage.DataMap;

/**
 * The server's record: an ordered field map that also carries, for data inspection, the
 * channels it passed and its index on each.
 */
public class DefaultDataMap extends LinkedHashMap<String, Object> implements DataMap {

    private static final long serialVersionUID = 1L;

    private CorrelationInfo correlationInfo = new CorrelationInfo();

    public DefaultDataMap() {
    }

    /** A copy of the given values; a DefaultDataMap's correlations are copied too. */
    public DefaultDataMap(Map<String, Object> values) {
        super(values);
        if (values instanceof DefaultDataMap) {
            correlationInfo = ((DefaultDataMap) values).correlationInfo.copy();
        }
    }

    public CorrelationInfo getCorrelationInfo() {
        return correlationInfo;
    }

    @Override
    public DefaultDataMap clone() {
        return new DefaultDataMap(this);
    }

    /** Channel id to the record's index on that channel. */
    public static class CorrelationInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<String, Integer> correlations = new LinkedHashMap<String, Integer>();

        public void addCorrelation(String channelId, int index) {
            correlations.put(channelId, index);
        }

        public Map<String, Integer> getCorrelations() {
            return correlations;
        }

        CorrelationInfo copy() {
            CorrelationInfo copy = new CorrelationInfo();
            copy.correlations.putAll(correlations);
            return copy;
        }
    }
}
