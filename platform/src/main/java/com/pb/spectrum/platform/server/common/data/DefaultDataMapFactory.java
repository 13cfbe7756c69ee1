/*
 * Each create returns a new DefaultDataMap. The copying forms go through DefaultDataMap's copy
 * constructor, so a source that is itself a DefaultDataMap also passes on a copy of its
 * correlations.
 */
package com.pb.spectrum.platform.server.common.data;

import java.util.Map;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

/**
 * Makes DefaultDataMap records.
 */
public class DefaultDataMapFactory implements DataMapFactory {

    @Override
    public DataMap create() {
        return new DefaultDataMap();
    }

    @Override
    public DataMap create(Map<String, Object> values) {
        return new DefaultDataMap(values);
    }

    @Override
    public DataMap create(DataMap dataMap) {
        return new DefaultDataMap(dataMap);
    }
}
