/*
 * Carries one record as an ordered list of key/value Entry objects, so it can be serialized and
 * bound to XML field by field. value() turns that list back into a map. Entry keeps a no-argument
 * constructor alongside the two-argument one, and both classes expose plain getters and setters.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One record in a transferable form: its fields as a list of name/value entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataMapEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Entry> entries = new ArrayList<Entry>();

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    /** The record as a field map, in entry order. */
    public Map<String, Object> value() {
        // LinkedHashMap keeps the entry order. A repeated key keeps its first position but takes
        // the last value: entries a=1, b=2, a=3 give {a=3, b=2}.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // setEntries may store null; in that case the result is an empty map.
        if (entries != null) {
            for (Entry entry : entries) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry implements Serializable {

        private static final long serialVersionUID = 1L;

        private String key;
        private Object value;

        public Entry() {
        }

        public Entry(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
