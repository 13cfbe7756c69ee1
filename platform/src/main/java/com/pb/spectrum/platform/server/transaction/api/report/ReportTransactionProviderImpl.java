/*
 * Reads reports back from the transaction store. listReports finds the run's history item by id
 * and resolves each report id it names through getReport, returning details without contents.
 * getReport loads a single Report with its contents. It only reads, and keeps no state beside the
 * entity manager.
 */
package com.pb.spectrum.platform.server.transaction.api.report;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The reports of flow runs: Report entities of the transaction store, named by id in their run's
 * ExecutionHistoryItem (the job transaction provider stores them as jobs make them).
 */
public class ReportTransactionProviderImpl implements ReportTransactionProvider {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public Collection<ReportDescriptor> listReports(String flowId) throws ReportTransactionException {
        // Any history item with this id counts, job or process flow; when none exists the call
        // fails, and otherwise only the first item returned is used.
        List<ExecutionHistoryItem> runs = entityManager.<ExecutionHistoryItem>createQuery(entityManager.createStatementBuilder()
                .select(ExecutionHistoryItem.class).where(StatementBuilder.eq("id", flowId))).execute().asList();
        if (runs.isEmpty()) {
            throw new ReportTransactionException("Flow [" + flowId + "] does not exist");
        }
        List<ReportDescriptor> descriptors = new ArrayList<ReportDescriptor>();
        // Each id costs one more query; an id whose Report is gone is skipped rather than failing
        // the list.
        for (String reportId : runs.get(0).getReports()) {
            Report report = getReport(reportId);
            if (report != null) {
                // Fresh descriptors are built, so the returned list holds no report bytes.
                ReportDescriptor descriptor = new ReportDescriptor();
                descriptor.setId(report.getId());
                descriptor.setName(report.getName());
                descriptor.setOutputFormat(report.getOutputFormat());
                descriptor.setSourceStage(report.getSourceStage());
                descriptor.setOwner(report.getOwner());
                descriptors.add(descriptor);
            }
        }
        return descriptors;
    }

    @Override
    public Report getReport(String reportId) throws ReportTransactionException {
        List<Report> reports = entityManager.<Report>createQuery(entityManager.createStatementBuilder()
                .select(Report.class).where(StatementBuilder.eq("id", reportId))).execute().asList();
        // Null when no report has that id; with several, the first one returned wins.
        return reports.isEmpty() ? null : reports.get(0);
    }
}
