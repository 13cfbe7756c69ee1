package com.g1.dcg.stage;

import java.util.Map;

/**
 * Creates records; a record made from a map or another record is a copy of it.
 */
public interface DataMapFactory {

    DataMap create();

    DataMap create(Map<String, Object> values);

    DataMap create(DataMap dataMap);
}
