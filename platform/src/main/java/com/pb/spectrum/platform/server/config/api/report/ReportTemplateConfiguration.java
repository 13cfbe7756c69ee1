/*
 * Describes one registered report template as a serializable bean. It holds the template's name,
 * the table names it draws on, its parameters, its data sets, an embedded-query flag, its raw
 * template bytes and its type. No constructor takes arguments, so every value comes through the
 * setters. The collections start empty, and the other fields start as null or false.
 */
package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A registered report template as stored: name, tables, parameters, data sets and the template itself. */
public class ReportTemplateConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The list, parameter and data-set fields start empty so that getters on a fresh bean never
     * return null. The setters store the caller's collection itself, and passing null removes that
     * guarantee.
     */
    private List<String> tablenames = new ArrayList<String>();
    private List<ReportTemplateParameter> parameters = new ArrayList<ReportTemplateParameter>();
    /**
     * Declared as a Collection rather than a List, so callers can rely only on iteration and size,
     * not on indexed access.
     */
    private Collection<DataSetConfiguration> dataSets = new ArrayList<DataSetConfiguration>();
    private boolean hasEmbeddedQuery;
    /**
     * Shares the byte array: getTemplate returns the same array that setTemplate received, so
     * changing its contents changes this template.
     */
    private byte[] template;
    /**
     * Stays null until set, which means a fresh bean is neither Deployed nor Imported.
     */
    private ReportType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getTablenames() {
        return tablenames;
    }

    public void setTablenames(List<String> tablenames) {
        this.tablenames = tablenames;
    }

    public List<ReportTemplateParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<ReportTemplateParameter> parameters) {
        this.parameters = parameters;
    }

    public Collection<DataSetConfiguration> getDataSets() {
        return dataSets;
    }

    public void setDataSets(Collection<DataSetConfiguration> dataSets) {
        this.dataSets = dataSets;
    }

    public boolean isHasEmbeddedQuery() {
        return hasEmbeddedQuery;
    }

    public void setHasEmbeddedQuery(boolean hasEmbeddedQuery) {
        this.hasEmbeddedQuery = hasEmbeddedQuery;
    }

    public byte[] getTemplate() {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }

    public ReportType getType() {
        return type;
    }

    public void setType(ReportType type) {
        this.type = type;
    }
}
