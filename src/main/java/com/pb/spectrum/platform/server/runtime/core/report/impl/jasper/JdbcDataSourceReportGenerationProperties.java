/*
 * Report generation properties for a report that fills itself by querying a JDBC data source,
 * such as the reporting tablespace of a job or a named connection.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import com.pb.spectrum.platform.server.runtime.core.report.ReportGenerationProperties;

import javax.sql.DataSource;

public class JdbcDataSourceReportGenerationProperties extends ReportGenerationProperties {

    private DataSource dataSource;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String toString() {
        return "JdbcDataSourceReportGenerationProperties[label=" + getReportLabel() + ", template=" + getReportTemplateName()
                + ", format=" + getOutputFormat() + ", parameters=" + getParameters() + "]";
    }
}
