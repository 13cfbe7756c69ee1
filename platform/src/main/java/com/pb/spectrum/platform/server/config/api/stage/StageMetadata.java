/*
 * Holds the descriptive data of one registered stage as a serializable bean that JAXB maps field
 * by field to a stage_metadata element, using snake_case element names where a field is annotated.
 * The schema is excluded from XML, so Java serialization carries it but the XML form does not.
 * Service exposures are the only collection: the list starts empty, setServiceExposures copies
 * what it is given, and addServiceExposure appends to the current list.
 */
package com.pb.spectrum.platform.server.config.api.stage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.webservice.exposure.ServiceExposure;

/**
 * What the server knows of a registered stage: names, version, interface, settings class,
 * licence module, reporting tables and how it may be used.
 */
@XmlRootElement(name = "stage_metadata")
@XmlAccessorType(XmlAccessType.FIELD)
public class StageMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Element names given in annotations differ from the field names; fields without XmlElement,
     * such as name, service and dataflow, use the field name itself.
     */
    @XmlElement(name = "type_name")
    private String typeName;

    @XmlElement(name = "product_group")
    private String productGroup;

    /**
     * Version maps its string as element text, so this field reads as a version element with the
     * string inside, for example 1.0.
     */
    private Version version;

    @XmlElement(name = "stage_interface")
    private StageInterface stageInterface;

    @XmlElement(name = "settings_classname")
    private String settingsClassname;

    @XmlElement(name = "license_module")
    private String licenseModule;

    /**
     * XmlTransient keeps the schema out of the XML form, so after unmarshalling it stays null
     * until setSchema is called.
     */
    @XmlTransient
    private DataSchema schema;

    /**
     * Each boolean here and below is false for a new object and stays false when its element is
     * missing from the XML.
     */
    private boolean service;

    @XmlElement(name = "palette_item")
    private boolean paletteItem;

    private boolean passthrough;

    private boolean remotable;

    private boolean distributable;

    private boolean reportable;

    @XmlElement(name = "allow_dynamic_input_ports")
    private boolean allowDynamicInputPorts;

    @XmlElement(name = "allow_dynamic_output_ports")
    private boolean allowDynamicOutputPorts;

    private String dataflow;

    @XmlElement(name = "dataflow_id")
    private String dataflowId;

    /**
     * JAXB writes the list as one service_exposures element holding a service_exposure element for
     * each entry.
     */
    @XmlElementWrapper(name = "service_exposures")
    @XmlElement(name = "service_exposure")
    private List<ServiceExposure> serviceExposures = new ArrayList<ServiceExposure>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public StageInterface getStageInterface() {
        return stageInterface;
    }

    public void setStageInterface(StageInterface stageInterface) {
        this.stageInterface = stageInterface;
    }

    public String getSettingsClassname() {
        return settingsClassname;
    }

    public void setSettingsClassname(String settingsClassname) {
        this.settingsClassname = settingsClassname;
    }

    public String getLicenseModule() {
        return licenseModule;
    }

    public void setLicenseModule(String licenseModule) {
        this.licenseModule = licenseModule;
    }

    public DataSchema getSchema() {
        return schema;
    }

    public void setSchema(DataSchema schema) {
        this.schema = schema;
    }

    public boolean isService() {
        return service;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public boolean isPaletteItem() {
        return paletteItem;
    }

    public void setPaletteItem(boolean paletteItem) {
        this.paletteItem = paletteItem;
    }

    public boolean isPassthrough() {
        return passthrough;
    }

    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    public boolean isRemotable() {
        return remotable;
    }

    public void setRemotable(boolean remotable) {
        this.remotable = remotable;
    }

    public boolean isDistributable() {
        return distributable;
    }

    public void setDistributable(boolean distributable) {
        this.distributable = distributable;
    }

    public boolean isReportable() {
        return reportable;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public boolean isAllowDynamicInputPorts() {
        return allowDynamicInputPorts;
    }

    public void setAllowDynamicInputPorts(boolean allowDynamicInputPorts) {
        this.allowDynamicInputPorts = allowDynamicInputPorts;
    }

    public boolean isAllowDynamicOutputPorts() {
        return allowDynamicOutputPorts;
    }

    public void setAllowDynamicOutputPorts(boolean allowDynamicOutputPorts) {
        this.allowDynamicOutputPorts = allowDynamicOutputPorts;
    }

    public String getDataflow() {
        return dataflow;
    }

    public void setDataflow(String dataflow) {
        this.dataflow = dataflow;
    }

    public String getDataflowId() {
        return dataflowId;
    }

    public void setDataflowId(String dataflowId) {
        this.dataflowId = dataflowId;
    }

    /**
     * Returns the live list, so changes made through it change this metadata.
     */
    public List<ServiceExposure> getServiceExposures() {
        return serviceExposures;
    }

    /**
     * Copies the given list, so later changes to the caller's list don't reach this object. Null
     * gives an empty list rather than null, so passing null and then calling addServiceExposure
     * appends to a fresh empty list.
     */
    public void setServiceExposures(List<ServiceExposure> serviceExposures) {
        this.serviceExposures = serviceExposures != null ? new ArrayList<ServiceExposure>(serviceExposures)
                : new ArrayList<ServiceExposure>();
    }

    /**
     * Appends to the current list with no check for an existing entry of the same protocol.
     */
    public void addServiceExposure(ServiceExposure exposure) {
        serviceExposures.add(exposure);
    }
}
