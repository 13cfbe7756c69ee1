/*
 * Contract the engine uses to fill a compiled report. accepts tells whether an implementation
 * handles a given kind of generation properties. fillReport is called only for a filler that
 * accepted, and it returns the filled print built from the report and its converted parameters.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGenerationProperties;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public interface JasperReportFiller {

    boolean accepts(ReportGenerationProperties properties);

    JasperPrint fillReport(JasperReport report, Map<String, Object> jasperParams, ReportGenerationProperties reportGenerationProperties) throws ReportRuntimeException;
}
