/*
 * Mutable holder filled in through setters and read back through getters; nothing is checked, so
 * each object field stays null and hasEmbeddedQuery stays false until set.
 */
package com.pb.spectrum.platform.server.runtime.core.report;

import com.pb.spectrum.platform.server.config.api.report.ReportType;

import java.util.Collection;
import java.util.List;

/** What a report template is made from: the template bytes, its class loader, type, tables and data sets. */
public class ReportTemplateSpecification {
    /**
     * Raw template bytes as given to the setter; the array itself is stored and returned, not a
     * copy.
     */
    private byte[] template;
    private ClassLoader templateClassLoader;
    private ReportType type;
    private List<String> tableNames;
    /**
     * Data sets the template reads, each with its own name, required flag and fields.
     */
    private Collection<DataSetSpecification> dataSets;
    private boolean hasEmbeddedQuery;

    public byte[] getTemplate() {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }

    public ClassLoader getTemplateClassLoader() {
        return templateClassLoader;
    }

    public void setTemplateClassLoader(ClassLoader templateClassLoader) {
        this.templateClassLoader = templateClassLoader;
    }

    public ReportType getType() {
        return type;
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }

    public Collection<DataSetSpecification> getDataSets() {
        return dataSets;
    }

    public void setDataSets(Collection<DataSetSpecification> dataSets) {
        this.dataSets = dataSets;
    }

    public boolean isHasEmbeddedQuery() {
        return hasEmbeddedQuery;
    }

    public void setHasEmbeddedQuery(boolean hasEmbeddedQuery) {
        this.hasEmbeddedQuery = hasEmbeddedQuery;
    }

    @Override
    public String toString() {
        // Prints the byte count rather than the bytes, so a 2048-byte template shows as "2048
        // bytes" and a missing one as "0 bytes"; the class loader, data sets and embedded-query
        // flag are left out.
        return "ReportTemplateSpecification[type=" + type + ", tables=" + tableNames + ", "
                + (template == null ? 0 : template.length) + " bytes]";
    }
}
