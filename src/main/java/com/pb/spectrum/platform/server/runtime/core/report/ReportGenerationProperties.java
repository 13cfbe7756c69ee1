/*
 * Abstract holder of the inputs for producing one report: a label, the template name, parameter
 * overrides and the output format. Each field is set and read through plain accessors with no
 * checks, so any of them may be null until it is set.
 */
package com.pb.spectrum.platform.server.runtime.core.report;

import java.util.Map;

/**
 *
 * This class encapsulates all the properties required to generate a report.
 *
 */
public abstract class ReportGenerationProperties {
    /**
     * The name of the report to be created
     */
    private String reportLabel;

    /**
     * The name of template to be used
     */
    private String reportTemplateName;

    /**
     * A map of parameter names and values that should override the default
     * parameter values in the report template
     */
    private Map<String, Object> parameters;

    /**
     * The output format of the file to be generated, in the event
     * that a template of multiple types (doc, pdf, etc.) is being used
     */
    private String outputFormat;

    public String getReportLabel() {
        return reportLabel;
    }

    /**
     * The value is stored as the report label even though the parameter is called reportName.
     */
    public void setReportLabel(String reportName) {
        this.reportLabel = reportName;
    }

    public String getReportTemplateName() {
        return reportTemplateName;
    }

    /**
     * Returns the stored map itself, not a copy, so changes a caller makes to it are seen by this
     * object.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setParameters( Map<String,Object> parameters ) {
        this.parameters = parameters;
    }

    public void setReportTemplateName( String templateName ) {
        this.reportTemplateName = templateName;
    }
}
