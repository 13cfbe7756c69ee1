package com.pb.spectrum.api.audit.query;

/**
 * A field of the audit log entries and, optionally, the value it must have.
 */
public class SearchParameters {

    private final String name;
    private final String value;

    public SearchParameters(String name) {
        this(name, null);
    }

    public SearchParameters(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
