/*
 * Holds an inspection request for serialization and XML binding: the dataflow version definition
 * to run and, for each input stage, the records to feed it. The input list starts out empty rather
 * than null, but its setter accepts any list, including null.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * A request to inspect a dataflow: its definition and the records to feed its inputs.
 */
@XmlRootElement(name = "dataflowInspection")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowInspection implements Serializable {

    private static final long serialVersionUID = 1L;

    private DataflowVersionDefinition dataflowVersionDefinition;

    /**
     * One element per input stage. Each names its stage id and carries its records as DataMapEntry
     * objects.
     */
    private List<InspectionInputData> inspectionInputData = new ArrayList<InspectionInputData>();

    public DataflowVersionDefinition getDataflowVersionDefinition() {
        return dataflowVersionDefinition;
    }

    public void setDataflowVersionDefinition(DataflowVersionDefinition dataflowVersionDefinition) {
        this.dataflowVersionDefinition = dataflowVersionDefinition;
    }

    public List<InspectionInputData> getInspectionInputData() {
        return inspectionInputData;
    }

    public void setInspectionInputData(List<InspectionInputData> inspectionInputData) {
        this.inspectionInputData = inspectionInputData;
    }
}
