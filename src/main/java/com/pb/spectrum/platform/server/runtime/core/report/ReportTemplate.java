/*
 * Serializable metadata for one compiled report template: its name, table names, parameters keyed
 * by name, the template bytes, a report type and a classloader. The classloader is transient, so
 * it is null after deserialization and must be set again before use. The type defaults to Deployed
 * until it is set.
 */
package com.pb.spectrum.platform.server.runtime.core.report;

import com.pb.spectrum.platform.server.config.api.report.ReportTemplateParameter;
import com.pb.spectrum.platform.server.config.api.report.ReportType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *
 * This class is the generated report template metadata.  This includes configuration settings, and the
 * binary format of the template.
 *
 */
public class ReportTemplate implements Serializable {

    private String name;

    private List<String> tablenames;

    /**
     * Map of parameter names to the parameters associated with this report
     * template.
     */
    private Map<String, ReportTemplateParameter> parameters;

    /**
     * Classloader associated with this template.
     */
    private transient ClassLoader templateClassLoader;

    /**
     * The template binary
     */
    private byte[] template;
    
    private ReportType type = ReportType.Deployed;

    public String getName() {
        return name;
    }

    public void setName(String reportName) {
        this.name = reportName;
    }

    public List<String> getTablenames() {
        return tablenames;
    }

    public void setTablenames(List<String> tablenames) {
        this.tablenames = tablenames;
    }

    public Map<String, ReportTemplateParameter> getParameters() {
        // A null map reads as an empty map, so callers can iterate without a null check; that
        // empty map is immutable, so writing through it fails.
        return parameters != null ? parameters : Collections.EMPTY_MAP;
    }

    public void setParameters(Map<String, ReportTemplateParameter> parameters) {
        this.parameters = parameters;
    }

    public ClassLoader getTemplateClassLoader() {
        return this.templateClassLoader;
    }

    public void setTemplateClassLoader(ClassLoader cl) {
        this.templateClassLoader = cl;
    }

    /**
     * The array is returned and stored as is, without copying, so the caller and this object share
     * it.
     */
    public byte[] getTemplate() {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }

    public ReportType getType() {
        return type;
    }

    public void setType(ReportType type) {
        this.type = type;
    }
}
