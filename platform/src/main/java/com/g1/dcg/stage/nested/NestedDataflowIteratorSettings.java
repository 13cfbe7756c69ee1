package com.g1.dcg.stage.nested;

import com.g1.dcg.stage.Settings;

/**
 * Settings of the nested dataflow iterator stage.
 */
public interface NestedDataflowIteratorSettings extends Settings {
}
