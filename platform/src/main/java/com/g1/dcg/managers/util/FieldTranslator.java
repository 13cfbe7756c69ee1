package com.g1.dcg.managers.util;

/**
 * Names used when querying run histories: the path of the flow kind and its value for jobs.
 */
public final class FieldTranslator {

    /** Property path of the kind of flow of a history item. */
    public static final String TYPE_FIELD = "type.type";

    /** The kind value of job runs. */
    public static final String JOB = "job";

    private FieldTranslator() {
    }
}
