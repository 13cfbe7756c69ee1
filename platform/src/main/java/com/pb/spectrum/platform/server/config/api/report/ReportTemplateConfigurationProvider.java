package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;

import java.util.Collection;

/** The stored report templates. */
public interface ReportTemplateConfigurationProvider {
    /** The imported templates to register at start. */
    Collection<ReportTemplateDefinition> listReportTemplates();

    /** The registered templates. */
    Collection<ReportTemplateConfiguration> getReportTemplates();

    ReportTemplateConfiguration getReportTemplate(String name);

    void register(ReportTemplateConfiguration template);

    /** Withdraws this agent's registration of the named template. */
    void unregister(String name, AgentRuntimeIdentifier agent);
}
