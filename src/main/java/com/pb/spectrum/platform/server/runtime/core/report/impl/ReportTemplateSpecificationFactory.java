/*
 * Turns a report template definition into the runtime specification that the report manager
 * registers, reporting failures as ReportRuntimeException.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl;

import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplateSpecification;

public interface ReportTemplateSpecificationFactory {
    ReportTemplateSpecification create(ReportTemplateDefinition reportTemplateDefinition) throws ReportRuntimeException;
}
