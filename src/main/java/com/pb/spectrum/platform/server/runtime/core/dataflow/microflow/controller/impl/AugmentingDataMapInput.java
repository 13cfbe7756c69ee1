/*
 * Adds fixed values to every row read from another input, e.g. the failure status of a batch
 * whose microflow failed.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;

import java.util.Map;

public class AugmentingDataMapInput implements DataMapInput {

    private final DataMapInput input;
    private final Map<String, Object> augmentedData;

    public AugmentingDataMapInput(DataMapInput input, Map<String, Object> augmentedData) {
        this.input = input;
        this.augmentedData = augmentedData;
    }

    @Override
    public DataMap read() {
        DataMap dataMap = input.read();
        if (dataMap != null) {
            for (Map.Entry<String, Object> entry : augmentedData.entrySet()) {
                dataMap.put(entry.getKey(), entry.getValue());
            }
        }
        return dataMap;
    }

    @Override
    public void close() {
        input.close();
    }
}
