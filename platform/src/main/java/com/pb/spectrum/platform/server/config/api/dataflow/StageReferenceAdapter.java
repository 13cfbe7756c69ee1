package com.pb.spectrum.platform.server.config.api.dataflow;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a reference to a stage as the stage id; on reading, a stand-in holding only the id is
 * made, which DataflowVersionDefinition replaces with the stage of that id after reading.
 */
class StageReferenceAdapter extends XmlAdapter<String, DataflowStageDefinition> {

    @Override
    public DataflowStageDefinition unmarshal(String stageId) {
        return stageId != null ? new DataflowStageDefinition(stageId, null) : null;
    }

    @Override
    public String marshal(DataflowStageDefinition stage) {
        return stage != null ? stage.getStageId() : null;
    }
}
