/*
 * Runs the jobs of a "job execute" against the server: submits each job in the given order with
 * its options, and in synchronous mode polls each job's status every poll interval until it ends
 * or the run's timeout passes.
 */
package com.g1.dcg.job;

import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.io.PrintStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobExecutor {
    /**
     * Base path of the job service: a submission posts to "/submit/<job name>" under it and each
     * poll gets "/<jobId>/status".
     */
    static final String JOB_SERVICE_URL = "/managers/PlatformConfiguration/jobs";
    /**
     * Statuses that mean a job has not ended; any other status stops polling, including the empty
     * string optString returns when the reply has no "status".
     */
    private static final List<String> ACTIVE = Arrays.asList("ready", "running", "paused", "reporting");

    /**
     * Submits every job first, then waits for each in the same order, so jobs run side by side
     * while being polled; returns one Result per name in settings.jobs, failed submissions
     * included.
     */
    public List<Result> executeJob(JobSettings settings, PrintStream out) throws Exception {
        RESTConnection connection = new RESTConnection(settings.host, settings.port, settings.secured, settings.user, settings.password);
        // One deadline for the whole run, fixed before the first submission: with timeout 60 it is
        // now plus 60000 ms, and every job's wait shares it; with timeout 0 an active job times
        // out after its first poll.
        long deadline = System.currentTimeMillis() + settings.timeout * 1000L;
        List<Result> results = new ArrayList<>();
        for (String job : settings.jobs) {
            Result result = new Result(job, settings.delimiter);
            results.add(result);
            // Only CliRESTException is caught, so a rejected submission marks just that job failed
            // and the loop goes on; any other exception ends the run.
            try {
                // URLEncoder form-encodes a space as '+', which a URL path would keep as a plus,
                // so it is turned into %20: "My Job" becomes "My%20Job"; a real '+' was already
                // encoded as %2B.
                String reply = connection.post(JOB_SERVICE_URL + "/submit/" + URLEncoder.encode(job, "UTF-8").replace("+", "%20"),
                        jobOptions(settings).toString(), MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
                result.jobId = new JSONObject(reply).getString("jobId");
                result.status = "submitted";
                if (settings.verbose) {
                    out.println("Job [" + job + "] submitted with id " + result.jobId);
                }
            } catch (CliRESTException e) {
                result.status = "failed";
                // The server's message is preferred; an exception without one, or with an empty
                // one, reports its own message.
                result.message = e.getServerMessage() == null || e.getServerMessage().isEmpty() ? e.getMessage() : e.getServerMessage();
            }
        }
        if (settings.synchronous) {
            for (Result result : results) {
                // A job whose submission failed has no id and is left as "failed" without polling.
                if (result.jobId != null) {
                    waitForJob(connection, result, settings, deadline, out);
                }
            }
        }
        return results;
    }

    /**
     * Polls one job until its status leaves ACTIVE or the deadline passes; each reply overwrites
     * every field of the result, so the last poll wins.
     */
    private void waitForJob(RESTConnection connection, Result result, JobSettings settings, long deadline, PrintStream out)
            throws CliException, InterruptedException {
        while (true) {
            JSONObject status = new JSONObject(connection.get(JOB_SERVICE_URL + "/" + result.jobId + "/status", MediaType.APPLICATION_JSON_TYPE));
            result.status = status.optString("status");
            result.started = date(status.opt("started"));
            result.finished = date(status.opt("finished"));
            result.recordsProcessed = status.optLong("recordsProcessed");
            result.recordsSucceeded = status.optLong("recordsSucceeded");
            result.recordsFailed = status.optLong("recordsFailed");
            result.recordsMalformed = status.optLong("recordsMalformed");
            JSONArray comments = status.optJSONArray("comments");
            // Comments arrive as a JSON array and are joined with "; ", e.g. ["a","b"] becomes "a;
            // b"; missing or empty gives null.
            result.message = comments == null || comments.isEmpty() ? null
                    : comments.toList().stream().map(String::valueOf).collect(Collectors.joining("; "));
            if (settings.verbose) {
                out.println("Job [" + result.getJobName() + "] " + result.jobId + ": " + result.status);
            }
            if (!ACTIVE.contains(result.status)) {
                return;
            }
            // Checked only after a poll, so a job always gets at least one status read before it
            // can time out.
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                // The message keeps the last active status, e.g. "Timed out after 60 seconds while
                // running", before status is replaced.
                result.message = "Timed out after " + settings.timeout + " seconds while " + result.status;
                result.status = "timed out";
                return;
            }
            // Sleeps the poll interval unless less time is left: with 3000 ms left and a 5 second
            // interval it sleeps 3000 ms, so the timeout check comes right at the deadline.
            Thread.sleep(Math.min(left, settings.pollInterval * 1000L));
        }
    }

    /**
     * Built again for each submission from the same settings, so every job receives the same
     * options.
     */
    private static JSONObject jobOptions(JobSettings settings) {
        JSONObject options = new JSONObject();
        options.put("dataflowOptions", settings.dataflowOptions);
        options.put("locations", urls(settings.locations));
        options.put("locationSchemas", urls(settings.locationSchemas));
        options.put("notificationAddresses", settings.notificationAddresses);
        return options;
    }

    // each stage's location is a StreamLocation, {"url": ...}
    private static JSONObject urls(Map<String, String> byStage) {
        // E.g. stage "Read" with "file:/in.csv" gives {"Read": {"url": "file:/in.csv"}}.
        JSONObject locations = new JSONObject();
        for (Map.Entry<String, String> e : byStage.entrySet()) {
            locations.put(e.getKey(), new JSONObject().put("url", e.getValue()));
        }
        return locations;
    }

    /**
     * A number is taken as epoch milliseconds and formatted as MM-dd-yyyy HH:mm:ss in the JVM's
     * default time zone; a missing value or JSON null gives null; anything else, such as a
     * ready-made date string, is passed on as its text.
     */
    private static String date(Object value) {
        if (value instanceof Number) {
            return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date(((Number) value).longValue()));
        }
        return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
    }
}
