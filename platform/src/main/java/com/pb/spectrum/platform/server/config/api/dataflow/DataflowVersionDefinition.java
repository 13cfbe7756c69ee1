/*
 * Maps a saved dataflow to and from its root dataflow element through JAXB, field by field, with
 * stages, channels, inputs, outputs, options, reports, notifications and service exposures held as
 * wrapped sets or lists. After JAXB fills the fields, afterUnmarshal walks stages, inputs, outputs
 * and reports and points their channel and stage references at the objects held in this
 * definition's own sets. Once that is done, ports that name the same channel id share one channel
 * object. Stages, channels, options and reports keep document order in linked hash sets; inputs,
 * outputs, notifications and exposures are lists.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.api.webservice.exposure.ServiceExposure;

/**
 * A dataflow as saved (its XML is the .df file); references read by id are joined to this
 * definition's channels and stages after unmarshalling.
 */
@XmlRootElement(name = "dataflow")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowVersionDefinition extends Version {

    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private String id;

    /**
     * Returned as the entity id, and copied onto every stage by afterUnmarshal.
     */
    @XmlAttribute
    private String name;

    @XmlAttribute
    private String version;

    @XmlAttribute
    private DataflowType type;

    @XmlElement(name = "product_group")
    private String productGroup;

    @XmlElement
    private Map<String, String> properties = new HashMap<String, String>();

    /**
     * Kept in the order read; afterUnmarshal indexes these by stage id for the report pass.
     */
    @XmlElementWrapper(name = "stages")
    @XmlElement(name = "stage")
    private Set<DataflowStageDefinition> stages = new LinkedHashSet<DataflowStageDefinition>();

    /**
     * Indexed by channel id in afterUnmarshal so that port references can be swapped for these
     * objects.
     */
    @XmlElementWrapper(name = "channels")
    @XmlElement(name = "channel")
    private Set<DataflowChannelDefinition> channels = new LinkedHashSet<DataflowChannelDefinition>();

    @XmlElementWrapper(name = "inputs")
    @XmlElement(name = "input")
    private List<DataflowInputDefinition> inputs = new ArrayList<DataflowInputDefinition>();

    @XmlElementWrapper(name = "outputs")
    @XmlElement(name = "output")
    private List<DataflowOutputDefinition> outputs = new ArrayList<DataflowOutputDefinition>();

    @XmlElementWrapper(name = "options")
    @XmlElement(name = "dataflow_option")
    private Set<DataflowOption> options = new LinkedHashSet<DataflowOption>();

    @XmlElementWrapper(name = "reports")
    @XmlElement(name = "report")
    private Set<DataflowReportDefinition> reports = new LinkedHashSet<DataflowReportDefinition>();

    /**
     * A single optional element, so this stays null when the XML has no report_configuration.
     */
    @XmlElement(name = "report_configuration")
    private ReportConfiguration reportConfiguration;

    @XmlElementWrapper(name = "notifications")
    @XmlElement(name = "notification")
    private List<NotificationDefinition> notifications = new ArrayList<NotificationDefinition>();

    @XmlElementWrapper(name = "service_exposures")
    @XmlElement(name = "service_exposure")
    private List<ServiceExposure> serviceExposures = new ArrayList<ServiceExposure>();

    /**
     * The entity id is the name attribute, not the id attribute.
     */
    @Override
    public String getEntityId() {
        return name;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.Dataflow;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public DataflowType getType() {
        return type;
    }

    public void setType(DataflowType type) {
        this.type = type;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Set<DataflowStageDefinition> getStages() {
        return stages;
    }

    public void setStages(Set<DataflowStageDefinition> stages) {
        this.stages = stages;
    }

    public Set<DataflowChannelDefinition> getChannels() {
        return channels;
    }

    public void setChannels(Set<DataflowChannelDefinition> channels) {
        this.channels = channels;
    }

    public List<DataflowInputDefinition> getInputs() {
        return inputs;
    }

    public void setInputs(List<DataflowInputDefinition> inputs) {
        this.inputs = inputs;
    }

    /** The input whose stage has the given id, or null. */
    public DataflowInputDefinition getInput(String stageId) {
        // Linear scan in list order where the first match wins. Inputs with a null stage id are
        // skipped, so a null argument always yields null.
        for (DataflowInputDefinition input : inputs) {
            if (input.getStageId() != null && input.getStageId().equals(stageId)) {
                return input;
            }
        }
        return null;
    }

    public List<DataflowOutputDefinition> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<DataflowOutputDefinition> outputs) {
        this.outputs = outputs;
    }

    public Set<DataflowOption> getOptions() {
        return options;
    }

    public void setOptions(Set<DataflowOption> options) {
        this.options = options;
    }

    public Set<DataflowReportDefinition> getReports() {
        return reports;
    }

    public void setReports(Set<DataflowReportDefinition> reports) {
        this.reports = reports;
    }

    public ReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }

    public void setReportConfiguration(ReportConfiguration reportConfiguration) {
        this.reportConfiguration = reportConfiguration;
    }

    public List<NotificationDefinition> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<NotificationDefinition> notifications) {
        this.notifications = notifications;
    }

    public List<ServiceExposure> getServiceExposures() {
        return serviceExposures;
    }

    public void setServiceExposures(List<ServiceExposure> serviceExposures) {
        this.serviceExposures = serviceExposures;
    }

    /** Joins the references read as ids to this definition's channels and stages. */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // JAXB calls this method by name once this object's fields are filled, so every collection
        // already holds what was read. Channels are indexed first because the stage, input and
        // output passes all look them up; if two channels share an id, the later one wins in the
        // map.
        Map<String, DataflowChannelDefinition> channelsById = new HashMap<String, DataflowChannelDefinition>();
        for (DataflowChannelDefinition channel : channels) {
            channelsById.put(channel.getChannelId(), channel);
        }
        Map<String, DataflowStageDefinition> stagesById = new HashMap<String, DataflowStageDefinition>();
        for (DataflowStageDefinition stage : stages) {
            // Each stage gets this dataflow's name and is indexed by stage id, ready for the
            // report pass at the end.
            stage.setDataflow(name);
            stagesById.put(stage.getStageId(), stage);
            // Ports come out of the XML with channel objects of their own; resolve swaps each for
            // this definition's channel with the same id.
            for (DataflowInputPortDefinition port : stage.getInputPorts()) {
                port.setChannel(resolve(port.getChannel(), channelsById));
            }
            for (DataflowOutputPortDefinition port : stage.getOutputPorts()) {
                port.setChannel(resolve(port.getChannel(), channelsById));
            }
        }
        // An input or output definition has at most one port, which may be absent, hence the null
        // checks.
        for (DataflowInputDefinition input : inputs) {
            if (input.getOutputPort() != null) {
                input.getOutputPort().setChannel(resolve(input.getOutputPort().getChannel(), channelsById));
            }
        }
        for (DataflowOutputDefinition output : outputs) {
            if (output.getInputPort() != null) {
                output.getInputPort().setChannel(resolve(output.getInputPort().getChannel(), channelsById));
            }
        }
        // Runs last because stagesById is complete only after the stage loop. Report inputs come
        // out of StageReferenceAdapter holding only a stage id. Unlike a channel, an id with no
        // matching stage becomes null rather than keeping the object read.
        for (DataflowReportDefinition report : reports) {
            for (DataflowReportInputDefinition reportInput : report.getReportInputs()) {
                DataflowStageDefinition ref = reportInput.getDataflowStageDefinition();
                if (ref != null) {
                    reportInput.setDataflowStageDefinition(stagesById.get(ref.getStageId()));
                }
            }
        }
    }

    /**
     * Gives null for null, this definition's channel with ref's id when there is one, and
     * otherwise ref itself. Example: two ports both read with channel id c1, with c1 present in
     * channels, end up holding the same channel object.
     */
    private static DataflowChannelDefinition resolve(DataflowChannelDefinition ref,
            Map<String, DataflowChannelDefinition> channelsById) {
        if (ref == null) {
            return null;
        }
        DataflowChannelDefinition channel = channelsById.get(ref.getChannelId());
        return channel != null ? channel : ref;
    }
}
