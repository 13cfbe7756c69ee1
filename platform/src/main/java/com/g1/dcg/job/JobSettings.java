/*
 * What one "job execute" run does: the server, the jobs in start order, the options sent with
 * each job, and how the run waits and reports.
 */
package com.g1.dcg.job;

import java.util.List;
import java.util.Map;

/**
 * All fields are final and package-private: JobExecutor in this package reads them directly, while
 * code outside sees only isSynchronous and isReportFormat.
 */
public class JobSettings {
    final String host;
    final int port;
    final boolean secured;
    final String user;
    final String password;
    /**
     * Job names in the order JobExecutor submits and waits for them; JobSettingsFactory trims them
     * and drops blank entries.
     */
    final List<String> jobs;
    /**
     * Seconds between status polls; JobExecutor turns it into milliseconds and caps each sleep at
     * the time left.
     */
    final int pollInterval;
    /**
     * Separates fields in every output line of ResultsFormatter, header included.
     */
    final String delimiter;
    final List<String> notificationAddresses;
    final Map<String, String> dataflowOptions;
    /**
     * Stage name to location url, each sent to the server as {"url": ...}; locationSchemas has the
     * same shape for the stages' schemas.
     */
    final Map<String, String> locations;
    final Map<String, String> locationSchemas;
    final boolean reportFormat;
    /**
     * Seconds for the whole run rather than per job, counted from before the first submission.
     */
    final int timeout;
    final boolean synchronous;
    final boolean verbose;

    JobSettings(String host, int port, boolean secured, String user, String password, List<String> jobs, int pollInterval,
                String delimiter, List<String> notificationAddresses, Map<String, String> dataflowOptions, Map<String, String> locations,
                Map<String, String> locationSchemas, boolean reportFormat, int timeout, boolean synchronous, boolean verbose) {
        this.host = host;
        this.port = port;
        this.secured = secured;
        this.user = user;
        this.password = password;
        this.jobs = jobs;
        this.pollInterval = pollInterval;
        this.delimiter = delimiter;
        this.notificationAddresses = notificationAddresses;
        this.dataflowOptions = dataflowOptions;
        this.locations = locations;
        this.locationSchemas = locationSchemas;
        this.reportFormat = reportFormat;
        this.timeout = timeout;
        this.synchronous = synchronous;
        this.verbose = verbose;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public boolean isReportFormat() {
        return reportFormat;
    }
}
