/*
 * Keeps every audit event in an in-memory list and answers AuditQuerySearch queries from it. log
 * first writes the event to the server log through LogAuditLogger, then appends a LogEntry with
 * the next sequential id. Each query runs find on a snapshot of the list, keeping the entries that
 * pass matches and the optional search, then sorts and pages the result. Field names resolve
 * through value: the fixed LogEntry properties first, and any other name as a key of the entry's
 * additional map, where log also stores module and level.
 */
package com.pb.spectrum.platform.server.common.audit.core.persist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;
import com.pb.spectrum.platform.server.common.audit.core.LogAuditLogger;

/**
 * The audit log kept in memory: each event logged (also written to the server log) becomes a
 * LogEntry, queried here by LogEntry's properties; any other field name is an additional value.
 */
public class AuditLogStore extends LogAuditLogger implements AuditQuerySearch {

    /**
     * The fields selectDistinctWithCounts(filter) reports, each with its own count map, in this
     * order.
     */
    private static final String[] FIELDS = {"user", "action", "entityType", "entityName"};

    /**
     * Its own monitor guards it: log adds under the lock and find copies under the lock, so
     * queries read a snapshot while logging goes on.
     */
    private final List<LogEntry> entries = new ArrayList<LogEntry>();
    /**
     * Ids start at 1 and rise by one per entry, so id order is logging order; sort relies on this
     * to order by timestamp.
     */
    private final AtomicLong ids = new AtomicLong();

    @Override
    public void log(String module, Level level, LogEvent event, String comment) {
        // If writing to the server log throws, the entry is not stored.
        super.log(module, level, event, comment);
        LogEntry entry = new LogEntry();
        entry.setId(Long.toString(ids.incrementAndGet()));
        entry.setTimestamp(new Date());
        entry.setUser(SecurityHelper.getLoggedInUsername());
        entry.setAction(event.getEvent());
        entry.setEntityType(event.getObjectType());
        entry.setEntityName(event.getObjectId());
        entry.setMessage(comment);
        // module and level go in before the event's additional data, so an event key named
        // "module" or "level" overwrites them.
        entry.getAdditional().put("module", module);
        entry.getAdditional().put("level", level.name());
        entry.getAdditional().putAll(event.getAdditionalData());
        synchronized (entries) {
            entries.add(entry);
        }
    }

    /**
     * A null filter counts every stored entry.
     */
    public long count(FilterParameters filter) {
        return find(null, filter).size();
    }

    public long count(SearchParameters search, FilterParameters filter) {
        return find(search, filter).size();
    }

    /**
     * Counts distinct non-null values of the searched field, not entries.
     */
    public long countDistinct(SearchParameters search, FilterParameters filter) {
        return selectDistinct(search, filter).size();
    }

    /**
     * Unfiltered; a limit of 10 with a skip of 20 returns entries 21 to 30 of the sorted order.
     */
    public List<LogEntry> select(int limit, int skip, OrderParameters order) {
        return page(sort(find(null, null), order), skip, limit);
    }

    public List<LogEntry> select(FilterParameters filter, OrderParameters order) {
        return sort(find(null, filter), order);
    }

    public List<LogEntry> select(SearchParameters search, FilterParameters filter, OrderParameters order) {
        return sort(find(search, filter), order);
    }

    /**
     * Pages are zero-based: page 2 with a page length of 25 skips 50 entries and returns entries
     * 51 to 75.
     */
    public List<LogEntry> select(FilterParameters filter, int page, int pageLength, OrderParameters order) {
        return page(sort(find(null, filter), order), page * pageLength, pageLength);
    }

    public List<LogEntry> select(SearchParameters search, FilterParameters filter, int page, int pageLength, OrderParameters order) {
        return page(sort(find(search, filter), order), page * pageLength, pageLength);
    }

    public List<String> selectDistinct(SearchParameters search, FilterParameters filter) {
        return new ArrayList<String>(selectDistinctWithCounts(search, filter).keySet());
    }

    /**
     * The TreeMap keeps keys in natural string order and entries without the field are skipped;
     * actions "login", "login", "logout" give {login=2, logout=1}.
     */
    public Map<String, Integer> selectDistinctWithCounts(SearchParameters search, FilterParameters filter) {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (LogEntry entry : find(search, filter)) {
            String value = value(entry, search.getName());
            if (value != null) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * The LinkedHashMap keeps the FIELDS order in the result.
     */
    public Map<String, Map<String, Integer>> selectDistinctWithCounts(FilterParameters filter) {
        Map<String, Map<String, Integer>> result = new LinkedHashMap<String, Map<String, Integer>>();
        for (String field : FIELDS) {
            result.put(field, selectDistinctWithCounts(new SearchParameters(field), filter));
        }
        return result;
    }

    /** The entries the filter takes that have the searched field (with the searched value, if given). */
    private List<LogEntry> find(SearchParameters search, FilterParameters filter) {
        List<LogEntry> snapshot;
        synchronized (entries) {
            snapshot = new ArrayList<LogEntry>(entries);
        }
        return snapshot.stream().filter(entry -> matches(entry, filter) && (search == null
                || (search.getValue() == null ? value(entry, search.getName()) != null
                        : search.getValue().equals(value(entry, search.getName())))))
                .collect(Collectors.toList());
    }

    private static boolean matches(LogEntry entry, FilterParameters filter) {
        if (filter == null) {
            return true;
        }
        // Both bounds are inclusive, because only before and after reject; an entry at exactly the
        // start or end time passes.
        Date time = entry.getTimestamp();
        if ((filter.getStartTime() != null && time.before(filter.getStartTime()))
                || (filter.getEndTime() != null && time.after(filter.getEndTime()))) {
            return false;
        }
        // Filter maps are combined with AND. An entry without the field yields null, which passes
        // only if the list of allowed values holds null.
        for (Map.Entry<String, List<String>> field : filter.getFields().entrySet()) {
            if (!field.getValue().contains(value(entry, field.getKey()))) {
                return false;
            }
        }
        // Looks only in the additional map, so a fixed property name such as "user" matches here
        // only if it was also stored as an additional key.
        for (Map.Entry<String, List<String>> field : filter.getAdditionalFields().entrySet()) {
            if (!field.getValue().contains(entry.getAdditional().get(field.getKey()))) {
                return false;
            }
        }
        // An entry without the field fails. It passes when any of the patterns matches the whole
        // value, ignoring case.
        for (Map.Entry<String, List<String>> field : filter.getWildFields().entrySet()) {
            String value = value(entry, field.getKey());
            if (value == null || field.getValue().stream().noneMatch(wild -> wildcard(wild).matcher(value).matches())) {
                return false;
            }
        }
        return true;
    }

    /** A pattern of * (any text) and ? (one character); the rest is literal. */
    private static Pattern wildcard(String wild) {
        StringBuilder regex = new StringBuilder();
        // Splits at the zero-width positions before and after each * or ?, so "a*b?" becomes "a",
        // "*", "b", "?" and then the regex \Qa\E.*\Qb\E. which matches "aXYZbQ".
        for (String part : wild.split("(?<=[*?])|(?=[*?])")) {
            regex.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
        }
        // DOTALL lets * also cover line breaks, as in multi-line messages.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static String value(LogEntry entry, String field) {
        switch (field) {
            case "id": return entry.getId();
            // The timestamp becomes epoch-millisecond text, usable for exact search; sort does not
            // order by this text but by id.
            case "timestamp": return entry.getTimestamp() == null ? null : Long.toString(entry.getTimestamp().getTime());
            case "user": return entry.getUser();
            case "action": return entry.getAction();
            case "entityType": return entry.getEntityType();
            case "entityName": return entry.getEntityName();
            case "message": return entry.getMessage();
            default: return entry.getAdditional().get(field);
        }
    }

    private static List<LogEntry> sort(List<LogEntry> found, OrderParameters order) {
        // With no order, or no orderBy, results come in ascending timestamp order.
        String field = order == null || order.getOrderBy() == null ? "timestamp" : order.getOrderBy();
        // Timestamp and id both sort on the id parsed as a number, so "10" follows "9"; other
        // fields compare as strings with missing values first.
        Comparator<LogEntry> comparator = "timestamp".equals(field) || "id".equals(field)
                ? Comparator.comparing((LogEntry entry) -> Long.parseLong(entry.getId()))
                : Comparator.comparing((LogEntry entry) -> value(entry, field), Comparator.nullsFirst(String::compareTo));
        // Sorts in place, which only touches the new list find built. Reversing also moves missing
        // values last.
        found.sort(order == null || order.isAscending() ? comparator : comparator.reversed());
        return found;
    }

    private static List<LogEntry> page(List<LogEntry> sorted, int skip, int limit) {
        // A negative skip counts as 0 and a skip past the end gives an empty list; a negative
        // limit returns nothing.
        int from = Math.min(Math.max(skip, 0), sorted.size());
        // Copied so the caller gets a list independent of the sorted list.
        return new ArrayList<LogEntry>(sorted.subList(from, Math.min(sorted.size(), from + Math.max(limit, 0))));
    }
}
