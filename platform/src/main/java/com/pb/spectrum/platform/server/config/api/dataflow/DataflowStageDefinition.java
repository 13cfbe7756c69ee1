/*
 * JAXB-bound stage, read and written by field access, with the stage id as an attribute and other
 * values as elements. Ports link stages through channels that they reference by id. A stage may
 * embed a whole child DataflowVersionDefinition, so stages and dataflows nest as a tree and the
 * XML nests the same way. The copy constructor makes new containers for options and ports but
 * shares the port objects, the settings string and the child dataflow with the original.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One stage of a dataflow: which registered stage it runs, its label, settings XML, options,
 * ports, where it runs (server, instances, distribution) and, for a subflow or embedded flow,
 * the child dataflow.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowStageDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Other definitions refer to this stage by this id, for example a report input's stage
     * element.
     */
    @XmlAttribute(name = "id")
    private String stageId;

    @XmlElement(name = "stage_name")
    private String stageName;

    @XmlElement
    private String label;

    /**
     * XmlContentAdapter converts the settings string on both writing and reading, so it is not
     * handled as an ordinary text element.
     */
    @XmlElement
    @XmlJavaTypeAdapter(XmlContentAdapter.class)
    private String settings;

    /**
     * Starts empty, and setOptions turns null into an empty map, so the copy constructor's map
     * copy does not fail for a stage whose options were set through the setter.
     */
    @XmlElement
    private Map<String, String> options = new HashMap<String, String>();

    @XmlElementWrapper(name = "input_ports")
    @XmlElement(name = "input_port")
    private List<DataflowInputPortDefinition> inputPorts = new ArrayList<DataflowInputPortDefinition>();

    @XmlElementWrapper(name = "output_ports")
    @XmlElement(name = "output_port")
    private List<DataflowOutputPortDefinition> outputPorts = new ArrayList<DataflowOutputPortDefinition>();

    /**
     * The provider's getRemoteServerStages looks up stages by a server id such as this one.
     */
    @XmlElement(name = "server_id")
    private String serverId;

    /**
     * A primitive int, so it is 0 when the element is missing; nothing here checks the range.
     */
    @XmlElement(name = "num_instances")
    private int numInstances;

    @XmlElement
    private boolean distributed;

    /**
     * Also 0 when the element is missing, and the setter stores any value, zero or negative
     * included.
     */
    @XmlElement(name = "batch_size")
    private int batchSize;

    @XmlElement(name = "group_field_name")
    private String groupFieldName;

    @XmlElement(name = "tablespace_id")
    private String tablespaceId;

    /**
     * A child dataflow nests a full dataflow element inside the stage, so reading and writing go
     * down through the child's own stages.
     */
    @XmlElement(name = "child_dataflow")
    private DataflowVersionDefinition childDataflowVersionDefinition;

    /** The label of the dataflow holding this stage, for messages; set when the flow is read. */
    @XmlTransient
    private String dataflow;

    public DataflowStageDefinition() {
    }

    /**
     * Sets only the id and the stage name. The rest keep their defaults: empty options and port
     * lists, zero counts, not distributed, and null for the other references.
     */
    public DataflowStageDefinition(String stageId, String stageName) {
        this.stageId = stageId;
        this.stageName = stageName;
    }

    /** A copy whose options and port lists can be changed without touching the original. */
    public DataflowStageDefinition(DataflowStageDefinition other) {
        // Throws NullPointerException when other is null. Only the options map and the two port
        // lists are new containers. Every other reference is shared.
        this.stageId = other.stageId;
        this.stageName = other.stageName;
        this.label = other.label;
        this.settings = other.settings;
        this.options = new HashMap<String, String>(other.options);
        // The list is new, but the port objects in it are the same ones, so changing a port
        // through the copy also changes the original.
        this.inputPorts = new ArrayList<DataflowInputPortDefinition>(other.inputPorts);
        this.outputPorts = new ArrayList<DataflowOutputPortDefinition>(other.outputPorts);
        this.serverId = other.serverId;
        this.numInstances = other.numInstances;
        this.distributed = other.distributed;
        this.batchSize = other.batchSize;
        this.groupFieldName = other.groupFieldName;
        this.tablespaceId = other.tablespaceId;
        // The child dataflow is shared, not copied, so edits to it through either stage show in
        // both.
        this.childDataflowVersionDefinition = other.childDataflowVersionDefinition;
        // The label is copied even though it is not in the XML, so messages about the copy still
        // name its dataflow.
        this.dataflow = other.dataflow;
    }

    public String getStageId() {
        return stageId;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    /**
     * Returns the live map, so a caller that changes it changes this stage.
     */
    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options != null ? options : new HashMap<String, String>();
    }

    public List<DataflowInputPortDefinition> getInputPorts() {
        return inputPorts;
    }

    public void setInputPorts(List<DataflowInputPortDefinition> inputPorts) {
        this.inputPorts = inputPorts;
    }

    public List<DataflowOutputPortDefinition> getOutputPorts() {
        return outputPorts;
    }

    public void setOutputPorts(List<DataflowOutputPortDefinition> outputPorts) {
        this.outputPorts = outputPorts;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getNumInstances() {
        return numInstances;
    }

    public void setNumInstances(int numInstances) {
        this.numInstances = numInstances;
    }

    public boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(boolean distributed) {
        this.distributed = distributed;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getGroupFieldName() {
        return groupFieldName;
    }

    public void setGroupFieldName(String groupFieldName) {
        this.groupFieldName = groupFieldName;
    }

    public String getTablespaceId() {
        return tablespaceId;
    }

    public void setTablespaceId(String tablespaceId) {
        this.tablespaceId = tablespaceId;
    }

    public DataflowVersionDefinition getChildDataflowVersionDefinition() {
        return childDataflowVersionDefinition;
    }

    public void setChildDataflowVersionDefinition(DataflowVersionDefinition childDataflowVersionDefinition) {
        this.childDataflowVersionDefinition = childDataflowVersionDefinition;
    }

    public String getDataflowLabel() {
        return dataflow;
    }

    public void setDataflow(String dataflow) {
        this.dataflow = dataflow;
    }
}
