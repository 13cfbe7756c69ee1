package com.g1.dcg.stage;

import java.io.Serializable;
import java.util.Map;

/**
 * One record flowing through a dataflow: field name to value.
 */
public interface DataMap extends Map<String, Object>, Serializable, Cloneable {

    DataMap clone();
}
