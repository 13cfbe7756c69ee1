/*
 * Text of a "job execute" run's results: without waiting, each job's id; when waiting, a
 * "job<delimiter>status" line per job; as a report, a delimited detail line per job under a header.
 */
package com.g1.dcg.job.formatters;

import com.g1.dcg.job.Result;

import java.util.List;

/**
 * The modes are tried in order: report format wins over synchronous, which wins over the
 * submit-only text.
 */
public class ResultsFormatter {
    private static final String NEW_LINE = System.getProperty("line.separator");
    private final boolean synchronous;
    private final boolean reportFormat;
    private final List<Result> results;

    public ResultsFormatter(boolean synchronous, boolean reportFormat, List<Result> results) {
        this.synchronous = synchronous;
        this.reportFormat = reportFormat;
        this.results = results;
    }

    public String format() {
        StringBuilder sb = new StringBuilder();
        // The header uses the first result's delimiter; every Result of a run gets
        // settings.delimiter, so it matches the lines below. No header is written for an empty
        // run.
        if (reportFormat && !results.isEmpty()) {
            sb.append(String.join(results.get(0).getDelimiter(), "job", "id", "status", "started", "finished", "processed",
                    "succeeded", "failed", "malformed", "message")).append(NEW_LINE);
        }
        for (Result r : results) {
            String d = r.getDelimiter();
            if (reportFormat) {
                // Null id, dates and message print as empty fields so each line keeps the same
                // number of delimiters as the header.
                sb.append(r.getJobName()).append(d).append(text(r.getJobId())).append(d).append(r.getStatus()).append(d)
                        .append(text(r.getStarted())).append(d).append(text(r.getFinished())).append(d)
                        .append(r.getRecordsProcessed()).append(d).append(r.getRecordsSucceeded()).append(d)
                        .append(r.getRecordsFailed()).append(d).append(r.getRecordsMalformed()).append(d).append(text(r.getMessage()));
            } else if (synchronous) {
                sb.append(r.getJobName()).append(d).append(r.getStatus());
                // A succeeded job prints only "job<delimiter>succeeded", leaving out its comments;
                // every other status carries its message when there is one.
                if (r.getMessage() != null && !"succeeded".equals(r.getStatus())) {
                    sb.append(d).append(r.getMessage());
                }
            } else if (r.getJobId() != null) {
                sb.append("Job [").append(r.getJobName()).append("] submitted, id ").append(r.getJobId());
            } else {
                sb.append("Job [").append(r.getJobName()).append("] not submitted: ").append(r.getMessage());
            }
            sb.append(NEW_LINE);
        }
        // trim drops the separator after the last line, and also any leading or trailing
        // whitespace of the whole text.
        return sb.toString().trim();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
