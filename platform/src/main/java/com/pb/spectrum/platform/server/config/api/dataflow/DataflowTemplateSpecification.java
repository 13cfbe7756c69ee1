package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A dataflow template shipped in a deployed archive: its XML, the archive's vendor and version,
 * and the variables (written ${name}) to replace in the XML.
 */
public class DataflowTemplateSpecification implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String xml;
    private String vendor;
    private String version;
    private Map<String, String> variableReplacements = new HashMap<String, String>();

    public DataflowTemplateSpecification(String xml) {
        this.xml = xml;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVariableReplacements(Map<String, String> variableReplacements) {
        this.variableReplacements = variableReplacements != null ? variableReplacements : new HashMap<String, String>();
    }

    /** The template's XML with every ${name} of the replacements put in. */
    public String getXml() {
        String result = xml;
        for (Map.Entry<String, String> entry : variableReplacements.entrySet()) {
            if (entry.getValue() != null) {
                result = result.replace("${" + entry.getKey() + "}", entry.getValue());
            }
        }
        return result;
    }
}
