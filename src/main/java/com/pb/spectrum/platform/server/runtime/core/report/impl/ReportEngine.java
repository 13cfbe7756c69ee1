package com.pb.spectrum.platform.server.runtime.core.report.impl;

import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGenerationProperties;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplate;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;

/**
 *
 * Interface for generating Reports.  Reports are created by compiling a parameterized
 * template for use in generating a specific report.
 *
 */
public interface ReportEngine {

    /**
     * Compile a template so that it is ready to be used in the generation of
     * reports.
     *
     * @param reportSpec The report template specification to be compiled
     * @return A compiled template
     * @throws ReportRuntimeException
     */
    ReportTemplate createTemplate(ReportTemplateSpecification reportSpec)
            throws ReportRuntimeException;

    /**
     * Generate a report using a compiled template.
     *
     * @param template   The compiled template to be used to generate the report
     * @param reportProperties A class giving the properties of the report generation, including
     *                         value overrides to template parameters
     * @return A byte array representing the generated report.
     * @throws ReportRuntimeException
     */
    byte[] generateReport(ReportTemplate template, ReportGenerationProperties reportProperties)
            throws ReportRuntimeException;

}
