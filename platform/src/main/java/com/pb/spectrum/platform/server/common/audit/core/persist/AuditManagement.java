/*
 * Builds audit log reports from an AuditQuerySearch, which must be set before either report method
 * runs. createReportCsv writes the selected, ordered entries to a new temporary CSV file in UTF-8.
 * createReportZipCsv builds that CSV, copies it into a new temporary zip as auditlog.csv and
 * deletes the CSV. The returned file is left for the caller to delete.
 */
package com.pb.spectrum.platform.server.common.audit.core.persist;

import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Writes audit log reports: the entries a filter selects, as CSV, plain or zipped.
 */
public class AuditManagement {

    /**
     * Column order of each record writeCsv prints; all additional values are folded into the last
     * column.
     */
    private static final String[] HEADER = {"timestamp", "user", "action", "entityType", "entityName", "message", "additional"};

    private AuditQuerySearch auditQuerySearch;

    public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch) {
        this.auditQuerySearch = auditQuerySearch;
    }

    public File createReportCsv(FilterParameters filter, OrderParameters order) throws IOException {
        // Created in the JVM's default temporary folder with a random name, so concurrent reports
        // do not collide.
        File file = File.createTempFile("auditlog-", ".csv");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writeCsv(filter, order, writer);
        }
        return file;
    }

    public File createReportZipCsv(FilterParameters filter, OrderParameters order) throws IOException {
        File csv = createReportCsv(filter, order);
        File zip = File.createTempFile("auditlog-", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("auditlog.csv"));
            Files.copy(csv.toPath(), out);
            out.closeEntry();
        } finally {
            // The intermediate CSV is deleted whether or not zipping succeeds.
            Files.deleteIfExists(csv.toPath());
        }
        return zip;
    }

    private void writeCsv(FilterParameters filter, OrderParameters order, Writer writer) throws IOException {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; it uses the
        // server's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try (CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(HEADER))) {
            for (LogEntry entry : auditQuerySearch.select(filter, order)) {
                StringBuilder additional = new StringBuilder();
                if (entry.getAdditional() != null) {
                    for (Map.Entry<String, String> value : entry.getAdditional().entrySet()) {
                        // Pairs are joined as key=value separated by "; ", for example
                        // "module=Jobs; level=INFO".
                        additional.append(additional.length() == 0 ? "" : "; ").append(value.getKey()).append('=').append(value.getValue());
                    }
                }
                // A null timestamp leaves its cell empty; CSVPrinter quotes any value containing
                // commas, quotes or line breaks.
                printer.printRecord(entry.getTimestamp() == null ? "" : format.format(entry.getTimestamp()), entry.getUser(),
                        entry.getAction(), entry.getEntityType(), entry.getEntityName(), entry.getMessage(), additional);
            }
        }
    }
}
