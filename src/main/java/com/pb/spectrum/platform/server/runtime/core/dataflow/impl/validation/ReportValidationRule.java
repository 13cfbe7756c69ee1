/*
 * Checks every report attached to a dataflow version and collects the problems into
 * ValidationResults rather than stopping at the first one. Each report needs a template name that
 * the ReportRuntimeManager can resolve, and only Imported templates are inspected further through
 * the template configuration provider. An Imported report either uses an embedded query, which
 * needs the template to contain one and a data source connection the JDBC provider can find by
 * name, or draws its data from report inputs. In that case at least one input must exist and each
 * must be wired to a stage. All three providers are set through setters and must be set before
 * validate runs.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.report.ReportType;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplate;

import java.text.MessageFormat;
import java.util.Set;

/**
 * Report validation rule
 */
public class ReportValidationRule implements ValidationRule {

    private static final MessageFormat NOT_CONNECTED_MESSAGE_FORMAT =
            new MessageFormat("Report input [{0}] is not connected to a stage for configuration. This needs to be connected " +
                    "when an embedded query is not used.");
    private static final MessageFormat UNABLE_TO_FIND_REPORT_TEMPLATE_MESSAGE_FORMAT =
            new MessageFormat("Unable to find report template: {0}");
    private static final String NO_REPORT_INPUTS_MESSAGE = "No report inputs provided. There should be at least one input.";
    private static final String NULL_DATASOURCE_CONNECTION_NAME_MESSAGE = "Data source connection name cannot be null.";
    private static final String NO_EMBEDDED_QUERY_PROVIDED_MESSAGE = "Report is configured to use embedded query, " +
            "but there is not one in the report template.";
    private static final String TEMPLATE_NAME_CANNOT_BE_NULL = "Report template name cannot be null";

    private ReportRuntimeManager reportRuntimeManager;
    private ReportTemplateConfigurationProvider reportTemplateConfigurationProvider;
    private JdbcDataSourceConfigurationProvider dataSourceConfigurationProvider;

    public void setReportRuntimeManager(ReportRuntimeManager reportRuntimeManager) {
        this.reportRuntimeManager = reportRuntimeManager;
    }

    public void setReportTemplateConfigurationProvider(ReportTemplateConfigurationProvider reportTemplateConfigurationProvider) {
        this.reportTemplateConfigurationProvider = reportTemplateConfigurationProvider;
    }

    public void setDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider dataSourceConfigurationProvider) {
        this.dataSourceConfigurationProvider = dataSourceConfigurationProvider;
    }

    @Override
    public ValidationResults validate(Object obj) {
        // Only the assert guards the argument type; with assertions disabled, a non-dataflow
        // argument fails at the cast with ClassCastException.
        assert obj instanceof DataflowVersionDefinition;

        ValidationResults results = new ValidationResults();

        DataflowVersionDefinition dataflow = (DataflowVersionDefinition) obj;

        for (DataflowReportDefinition dataflowReportDefinition : dataflow.getReports()) {
            String reportTemplateName = dataflowReportDefinition.getReportTemplateName();
            // A report without a template name is reported with an empty label and skipped, since
            // no further check can run without the template.
            if (reportTemplateName == null) {
                results.addError(ValidationErrorType.Report, "", TEMPLATE_NAME_CANNOT_BE_NULL);
                continue;
            }

            ReportTemplate reportTemplate = reportRuntimeManager.getReportTemplate(reportTemplateName);

            // An unknown template is recorded against the report label, for example "Unable to
            // find report template: Sales", and the report is then skipped.
            if (reportTemplate == null) {
                results.addError(ValidationErrorType.Report, dataflowReportDefinition.getLabel(),
                        UNABLE_TO_FIND_REPORT_TEMPLATE_MESSAGE_FORMAT.format(new Object[]{reportTemplateName}));
                continue;
            }

            // Templates of any type other than Imported pass without further checks.
            if (reportTemplate.getType() == ReportType.Imported) {
                ReportTemplateConfiguration reportTemplateConfiguration =
                        reportTemplateConfigurationProvider.getReportTemplate(reportTemplateName);
                if (reportTemplateConfiguration == null) {
                    // A template the runtime manager knows but the configuration provider lacks is
                    // not recorded as a validation error; it aborts the whole validation with
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("reportTemplateConfiguration not deployed: " + reportTemplateName);
                }

                if (dataflowReportDefinition.isUseEmbeddedQuery()) {
                    // A missing embedded query is recorded but does not skip the report, so the
                    // connection name is still checked; this error is keyed by template name
                    // rather than report label.
                    if (!reportTemplateConfiguration.isHasEmbeddedQuery()) {
                        results.addError(ValidationErrorType.Report, reportTemplateName, NO_EMBEDDED_QUERY_PROVIDED_MESSAGE);
                    }
                    String dataSourceConnectionName = dataflowReportDefinition.getDataSourceConnectionName();
                    if (dataSourceConnectionName == null) {
                        results.addError(ValidationErrorType.Report, dataflowReportDefinition.getLabel(),
                                NULL_DATASOURCE_CONNECTION_NAME_MESSAGE);
                        continue;
                    }

                    try {
                        // The lookup result is unused: the call only shows the named connection
                        // exists, and a DataSourceConfigurationException becomes an Exception-type
                        // error carrying the exception class name and message.
                        dataSourceConfigurationProvider.getConnectionByName(dataSourceConnectionName);
                    } catch (DataSourceConfigurationException e) {
                        results.addError(ValidationErrorType.Exception, e.getClass().getName(), e.getMessage());
                        continue;
                    }
                } else {
                    // not using embedded query; at least one input should be connected.
                    Set<DataflowReportInputDefinition> reportInputs = dataflowReportDefinition.getReportInputs();
                    // A null input set is treated the same as an empty one.
                    if (reportInputs == null || reportInputs.size() == 0) {
                        results.addError(ValidationErrorType.Report, dataflowReportDefinition.getLabel(),
                                NO_REPORT_INPUTS_MESSAGE);
                    } else {
                        for (DataflowReportInputDefinition reportInput : reportInputs) {
                            DataflowStageDefinition stage = reportInput.getDataflowStageDefinition();
                            // Every unconnected input gets its own error, so a report with two
                            // unwired inputs produces two messages.
                            if (stage == null) {
                                results.addError(ValidationErrorType.Report, dataflowReportDefinition.getLabel(),
                                        NOT_CONNECTED_MESSAGE_FORMAT.format(new Object[]{reportInput.getName()}));
                            }
                        }
                    }
                }
            }
        }
        return results;
    }
}
