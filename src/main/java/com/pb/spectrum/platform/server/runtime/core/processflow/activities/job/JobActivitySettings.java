/*
 * JAXB binds the options field directly because of field access, so the map itself is what the XML
 * is read into and written from. The field starts as an empty map, so settings XML without options
 * still gives a non-null map, though setOptions may still replace it with null.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.activities.job;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** A job activity's settings XML: dataflow option values, as &lt;settings&gt;&lt;options&gt;&lt;entry&gt;... */
@XmlRootElement(name = "settings")
@XmlAccessorType(XmlAccessType.FIELD)
public class JobActivitySettings {
    private Map<String, String> options = new HashMap<String, String>();

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }
}
