/*
 * Fills a compiled report by letting Jasper run the report's own query over a connection from the
 * JDBC DataSource held in JdbcDataSourceReportGenerationProperties. The engine selects this filler
 * when accepts matches that type. The connection is open only for the fill call and is closed
 * whatever the outcome.
 */
package com.pb.spectrum.platform.server.runtime.core.report.impl.jasper;

import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.report.ReportGenerationProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.dbutils.DbUtils;

/**
 * Implements {@link JasperReportFiller} by extracting data from a JDBC {@link DataSource}.
 */
public class JdbcDataSourceJasperReportFiller implements JasperReportFiller {

    @Override
    public boolean accepts(ReportGenerationProperties properties) {
        return properties instanceof JdbcDataSourceReportGenerationProperties;
    }

    @Override
    public JasperPrint fillReport(JasperReport report, Map<String, Object> jasperParams, ReportGenerationProperties reportGenerationProperties) throws ReportRuntimeException {
        Connection connection = null;
        try {
            // The cast relies on accepts having matched this type first.
            DataSource dataSource = ((JdbcDataSourceReportGenerationProperties) reportGenerationProperties).getDataSource();
            connection = dataSource.getConnection();
            return JasperFillManager.fillReport(report, jasperParams, connection);
        } catch (SQLException | JRException e) {
            throw new ReportRuntimeException(e);
        } finally {
            // closeQuietly ignores a null connection, as when getConnection failed, and swallows
            // close errors. The returned print is already complete, so it no longer needs the
            // connection.
            DbUtils.closeQuietly(connection);
        }
    }

}
