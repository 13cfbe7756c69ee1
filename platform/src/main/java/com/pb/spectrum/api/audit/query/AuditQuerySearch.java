package com.pb.spectrum.api.audit.query;

import java.util.List;
import java.util.Map;

/**
 * Queries over the audit log. Pages count from 0.
 */
public interface AuditQuerySearch {

    long count(FilterParameters filter);

    long count(SearchParameters search, FilterParameters filter);

    /** The number of distinct values of the searched field. */
    long countDistinct(SearchParameters search, FilterParameters filter);

    List<LogEntry> select(int limit, int skip, OrderParameters order);

    List<LogEntry> select(FilterParameters filter, OrderParameters order);

    List<LogEntry> select(SearchParameters search, FilterParameters filter, OrderParameters order);

    List<LogEntry> select(FilterParameters filter, int page, int pageLength, OrderParameters order);

    List<LogEntry> select(SearchParameters search, FilterParameters filter, int page, int pageLength, OrderParameters order);

    List<String> selectDistinct(SearchParameters search, FilterParameters filter);

    /** Each distinct value of the searched field with its number of entries. */
    Map<String, Integer> selectDistinctWithCounts(SearchParameters search, FilterParameters filter);

    /** For every field, each distinct value with its number of entries. */
    Map<String, Map<String, Integer>> selectDistinctWithCounts(FilterParameters filter);
}
