package com.pb.spectrum.platform.server.transaction.api.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service transaction log, kept in memory: the counts of each service, account and day.
 * Counts arrive through log, called for each logged service request.
 */
public class ServiceLoggingTransactionProviderImpl implements ServiceLoggingTransactionProvider {

    private final Map<String, ServiceHistorySummary> summaries = new LinkedHashMap<String, ServiceHistorySummary>();

    /** Adds a request's record counts to the day of its time. */
    public synchronized void log(String service, String accountId, Date time, long successCount, long failureCount, long errorCount) {
        Date day = startOfDay(time);
        String key = key(service, accountId, day);
        ServiceHistorySummary summary = summaries.get(key);
        if (summary == null) {
            summary = new ServiceHistorySummary();
            summary.setService(service);
            summary.setAccountID(accountId);
            summary.setDay(day);
            summaries.put(key, summary);
        }
        summary.setSuccessCount(summary.getSuccessCount() + successCount);
        summary.setFailureCount(summary.getFailureCount() + failureCount);
        summary.setErrorCount(summary.getErrorCount() + errorCount);
    }

    @Override
    public synchronized List<ServiceHistory> listServiceHistory(Date from, Date to) {
        Map<String, ServiceHistory> histories = new LinkedHashMap<String, ServiceHistory>();
        for (ServiceHistorySummary summary : listServiceHistorySummary(from, to)) {
            String key = summary.getService() + "\u0000" + summary.getAccountID();
            ServiceHistory history = histories.get(key);
            if (history == null) {
                history = new ServiceHistory();
                history.setServiceName(summary.getService());
                history.setAccountId(summary.getAccountID());
                histories.put(key, history);
            }
            history.incrementSuccessCount(summary.getSuccessCount());
            history.incrementFailureCount(summary.getFailureCount());
            history.incrementErrorCount(summary.getErrorCount());
        }
        return new ArrayList<ServiceHistory>(histories.values());
    }

    @Override
    public synchronized List<ServiceHistorySummary> listServiceHistorySummary(Date from, Date to) {
        Date first = from == null ? null : startOfDay(from);
        Date last = to == null ? null : startOfDay(to);
        List<ServiceHistorySummary> result = new ArrayList<ServiceHistorySummary>();
        for (ServiceHistorySummary summary : summaries.values()) {
            if ((first == null || !summary.getDay().before(first)) && (last == null || !summary.getDay().after(last))) {
                ServiceHistorySummary copy = new ServiceHistorySummary();
                copy.setService(summary.getService());
                copy.setAccountID(summary.getAccountID());
                copy.setDay(summary.getDay());
                copy.setSuccessCount(summary.getSuccessCount());
                copy.setFailureCount(summary.getFailureCount());
                copy.setErrorCount(summary.getErrorCount());
                result.add(copy);
            }
        }
        return result;
    }

    @Override
    public synchronized void clear(ServiceHistorySummaryKey key) throws ServiceTransactionException {
        if (key == null || key.getDay() == null) {
            throw new ServiceTransactionException("A service, account and day are required");
        }
        if (summaries.remove(key(key.getService(), key.getAccountID(), startOfDay(key.getDay()))) == null) {
            throw new ServiceTransactionException("No service history for " + key.getService() + ", " + key.getAccountID() + " on " + key.getDay());
        }
    }

    private static String key(String service, String accountId, Date day) {
        return service + "\u0000" + accountId + "\u0000" + day.getTime();
    }

    private static Date startOfDay(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
