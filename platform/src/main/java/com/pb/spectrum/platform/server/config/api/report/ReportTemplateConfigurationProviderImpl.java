package com.pb.spectrum.platform.server.config.api.report;

import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The report templates, kept in memory: those the report runtime registers by name. Nothing is
 * imported before the server starts, so no imported template is waiting at start.
 */
public class ReportTemplateConfigurationProviderImpl implements ReportTemplateConfigurationProvider {

    private final Map<String, ReportTemplateConfiguration> templates = new LinkedHashMap<String, ReportTemplateConfiguration>();

    @Override
    public Collection<ReportTemplateDefinition> listReportTemplates() {
        return new ArrayList<ReportTemplateDefinition>();
    }

    @Override
    public synchronized Collection<ReportTemplateConfiguration> getReportTemplates() {
        return new ArrayList<ReportTemplateConfiguration>(templates.values());
    }

    @Override
    public synchronized ReportTemplateConfiguration getReportTemplate(String name) {
        return templates.get(name);
    }

    @Override
    public synchronized void register(ReportTemplateConfiguration template) {
        templates.put(template.getName(), template);
    }

    /** This server is the only agent, so its withdrawal removes the template. */
    @Override
    public synchronized void unregister(String name, AgentRuntimeIdentifier agent) {
        templates.remove(name);
    }
}
