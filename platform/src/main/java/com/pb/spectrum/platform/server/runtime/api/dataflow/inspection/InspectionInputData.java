/*
 * Pairs an input stage id with the records to feed that stage during an inspection, as a
 * serializable bean bound to XML field by field.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The records to feed one input stage (by stage id) of an inspected dataflow.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InspectionInputData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String stageId;

    /**
     * Starts as an empty list, so the records stay non-null unless the setter stores null.
     */
    private List<DataMapEntry> inspectionData = new ArrayList<DataMapEntry>();

    public String getStageId() {
        return stageId;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public List<DataMapEntry> getInspectionData() {
        return inspectionData;
    }

    public void setInspectionData(List<DataMapEntry> inspectionData) {
        this.inspectionData = inspectionData;
    }
}
