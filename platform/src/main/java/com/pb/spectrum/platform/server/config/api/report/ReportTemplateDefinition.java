package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;

/** An imported report template as stored: its id (the report name) and the JRXML bytes. */
public class ReportTemplateDefinition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private byte[] template;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getTemplate() {
        return template;
    }

    public void setTemplate(byte[] template) {
        this.template = template;
    }
}
