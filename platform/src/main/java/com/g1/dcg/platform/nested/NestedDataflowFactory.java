package com.g1.dcg.platform.nested;

import java.util.List;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.nested.NestedDataflowIteratorSettings;

/**
 * Given to the nested dataflow iterator stage: builds the nested flow over the stage's ports.
 */
public interface NestedDataflowFactory {

    NestedDataflow create(List<InputPort> inputPorts, List<OutputPort> outputPorts,
            NestedDataflowIteratorSettings iteratorSettings);
}
