package com.pb.spectrum.api.audit.query;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which audit log entries a query takes: a time range, and field filters each written
 * "field:value" — exact (filterBy), with * and ? wildcards (filterByWild), or on the additional
 * values of an entry (filterByAdditional). A field named twice matches any of its values.
 */
public class FilterParameters {

    private Date startTime;
    private Date endTime;
    private final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
    private final Map<String, List<String>> wildFields = new LinkedHashMap<String, List<String>>();
    private final Map<String, List<String>> additionalFields = new LinkedHashMap<String, List<String>>();

    /** Times are epoch milliseconds or ISO-8601 instants; null or empty means open. */
    public static FilterParameters fieldsFilterWildWithAdditional(String startTime, String endTime, List<String> filterBy,
                                                                  List<String> filterByWild, List<String> filterByAdditional) {
        FilterParameters filter = new FilterParameters();
        filter.startTime = parseTime(startTime);
        filter.endTime = parseTime(endTime);
        put(filter.fields, filterBy);
        put(filter.wildFields, filterByWild);
        put(filter.additionalFields, filterByAdditional);
        return filter;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Map<String, List<String>> getFields() {
        return fields;
    }

    public Map<String, List<String>> getWildFields() {
        return wildFields;
    }

    public Map<String, List<String>> getAdditionalFields() {
        return additionalFields;
    }

    private static Date parseTime(String time) {
        if (time == null || time.trim().isEmpty()) {
            return null;
        }
        String text = time.trim();
        return text.matches("-?\\d+") ? new Date(Long.parseLong(text)) : Date.from(Instant.parse(text));
    }

    private static void put(Map<String, List<String>> target, List<String> filters) {
        if (filters == null) {
            return;
        }
        for (String filter : filters) {
            int colon = filter.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("Filter must be field:value: " + filter);
            }
            target.computeIfAbsent(filter.substring(0, colon), k -> new java.util.ArrayList<String>())
                    .add(filter.substring(colon + 1));
        }
    }
}
