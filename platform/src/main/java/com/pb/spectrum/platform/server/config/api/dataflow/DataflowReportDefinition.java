/*
 * JAXB-bound report settings, read and written by field access, with the id as an attribute and
 * the rest as elements. The three data source fields (useEmbeddedQuery with
 * dataSourceConnectionName, reportInputs, and tablespaceId) are stored side by side. Nothing here
 * checks that only one of them is used or that they agree, so choosing among them is left to the
 * code that builds the report. Collections start empty, and their setters store whatever they are
 * given, including null.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A report made after a dataflow run: the template, output format and parameters, and where its
 * data comes from (the template's own query on a named connection, or the report inputs, or the
 * rows stages stored into a tablespace).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataflowReportDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "id")
    private String reportId;

    @XmlElement
    private String label;

    @XmlElement(name = "report_template_name")
    private String reportTemplateName;

    @XmlElement(name = "output_format")
    private String outputFormat;

    /**
     * Written as a JAXB map element of string keys and values, with no check of the names against
     * the template's parameters.
     */
    @XmlElement
    private Map<String, String> parameters = new HashMap<String, String>();

    /**
     * Written under the same tablespace_id element name that DataflowStageDefinition uses for a
     * stage's tablespace.
     */
    @XmlElement(name = "tablespace_id")
    private String tablespaceId;

    /**
     * A primitive boolean, so it is false when the element is missing from the XML.
     */
    @XmlElement(name = "use_embedded_query")
    private boolean useEmbeddedQuery;

    /**
     * Used together with useEmbeddedQuery; nothing here requires it to be set when that flag is
     * true.
     */
    @XmlElement(name = "data_source_connection_name")
    private String dataSourceConnectionName;

    /**
     * A LinkedHashSet keeps the inputs in the order they were added or read. It drops repeats by
     * equals, which DataflowReportInputDefinition does not override, so only the very same
     * instance counts as a repeat.
     */
    @XmlElementWrapper(name = "report_inputs")
    @XmlElement(name = "report_input")
    private Set<DataflowReportInputDefinition> reportInputs = new LinkedHashSet<DataflowReportInputDefinition>();

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getReportTemplateName() {
        return reportTemplateName;
    }

    public void setReportTemplateName(String reportTemplateName) {
        this.reportTemplateName = reportTemplateName;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getTablespaceId() {
        return tablespaceId;
    }

    public void setTablespaceId(String tablespaceId) {
        this.tablespaceId = tablespaceId;
    }

    public boolean isUseEmbeddedQuery() {
        return useEmbeddedQuery;
    }

    public void setUseEmbeddedQuery(boolean useEmbeddedQuery) {
        this.useEmbeddedQuery = useEmbeddedQuery;
    }

    public String getDataSourceConnectionName() {
        return dataSourceConnectionName;
    }

    public void setDataSourceConnectionName(String dataSourceConnectionName) {
        this.dataSourceConnectionName = dataSourceConnectionName;
    }

    public Set<DataflowReportInputDefinition> getReportInputs() {
        return reportInputs;
    }

    /**
     * The given set is stored as it is. A set that does not keep order loses the insertion order
     * that the default LinkedHashSet gives.
     */
    public void setReportInputs(Set<DataflowReportInputDefinition> reportInputs) {
        this.reportInputs = reportInputs;
    }
}
