/*
 * Keeps a compiled Jasper report next to the template data held by ReportTemplate. From that
 * compiled report it derives the template's table names and its promptable parameters. Setting the
 * compiled report is what fills those derived values, so they always reflect the report set last.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import com.g1.cdq.sql.DBUtil;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateParameter;
import com.pb.spectrum.platform.server.runtime.core.report.ReportTemplate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JasperReport;

/*
 * Extending the ReportTemplate in order to keep a transient reference to the CompiledReport. 
 */
@SuppressWarnings("serial")
public class JasperReportTemplate extends ReportTemplate {

    /**
     * Transient, so it is not part of the serialized form and is null after deserialization until
     * set again.
     */
    private transient JasperReport compiledReport;

    /**
     * @return the compiledReport
     */
    public JasperReport getCompiledReport() {
        return compiledReport;
    }

    /**
     * @param compiledReport the compiledReport to set
     */
    public void setCompiledReport(JasperReport compiledReport) {
        // The field is assigned first because both extract methods read it; passing null fails in
        // extractTablenames.
        this.compiledReport = compiledReport;
        setTablenames(extractTablenames());
        setParameters(extractParameters());
    }

    private Map<String, ReportTemplateParameter> extractParameters() {
        JRParameter[] params = compiledReport.getParameters();
        Map<String, ReportTemplateParameter> templateParams = new HashMap<String, ReportTemplateParameter>();
        for (JRParameter param : params) {
            // Only parameters meant to be prompted for, and not defined by Jasper itself, become
            // template parameters. Entries are keyed by name, so a repeated name keeps the later
            // one.
            if (param.isForPrompting() && !param.isSystemDefined()) {
                ReportTemplateParameter templateParam = new ReportTemplateParameter();
                templateParam.setName(param.getName());
                templateParam.setDesc(param.getDescription());
                templateParam.setValueClassname(param.getValueClassName());
                if (param.getDefaultValueExpression() != null) {
                     // The default is stored as the expression's source text and is not evaluated.
                     templateParam.setDefaultValue(param.getDefaultValueExpression().getText());
                }
                templateParams.put(templateParam.getName(), templateParam);
            }
        }
        return templateParams;
    }

    private List<String> extractTablenames() {
        String[] tablenames = null;
        JRQuery query = compiledReport.getQuery();
        // A missing or empty query skips table-name parsing. A null or empty parser result also
        // gives an empty list, so callers never get null.
        if ((query != null) && ((query.getText() != null) && (!query.getText().isEmpty()))) {
            tablenames = DBUtil.getTableNames(query.getText());
        }
        return ((tablenames != null) && (tablenames.length > 0)) ? Arrays.asList(tablenames) : Collections.<String>emptyList();
    }
}
