/*
 * Renames one dataflow option to the option name a child stage or subflow knows, for the child
 * ids it was added for.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import java.util.HashSet;
import java.util.Set;

public class OptionConverter {

    private final String sourceName;
    private final String destName;
    private final Set<String> stageIds = new HashSet<String>();

    public OptionConverter(String sourceName, String destName) {
        this.sourceName = sourceName;
        this.destName = destName;
    }

    public void addStageId(String stageId) {
        stageIds.add(stageId);
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getDestName() {
        return destName;
    }

    public boolean appliesTo(String stageId) {
        return stageIds.contains(stageId);
    }
}
