/*
 * Builds JobSettings from the "job execute" options. A job property file holds the same options
 * under their one-letter keys (j, i, d, n, o, r, t, w, l, v); a value in the file replaces the
 * option's value, except that jobs given on the command line win over the file's j.
 * A file override is "stage=url" for a stage's location or "stage:schema=url" for its schema.
 */
package com.g1.dcg.job;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class JobSettingsFactory {
    /**
     * Used only to warn: an unknown key in the job property file is printed and otherwise ignored,
     * not rejected.
     */
    private static final List<String> KEYS = Arrays.asList("j", "i", "d", "n", "o", "r", "t", "w", "l", "v");

    /**
     * Merges the command-line values with the job property file, loads dataflow options, then
     * parses the file overrides; a missing job or malformed override throws
     * IllegalArgumentException, a non-numeric i or t NumberFormatException, and an unreadable file
     * IOException.
     */
    public JobSettings create(String host, int port, boolean secured, String user, String password, String jobs,
                              String jobPropertyFile, int pollInterval, String delimiter, String notificationEmails,
                              String optionsPropertyFile, boolean reportOutput, int timeout, boolean waitForComplete,
                              String[] fileOverrides, boolean verbose, PrintStream out) throws IOException {
        if (jobPropertyFile != null) {
            Properties p = load(jobPropertyFile);
            for (String key : p.stringPropertyNames()) {
                if (!KEYS.contains(key)) {
                    out.println("Ignoring unknown key '" + key + "' in " + jobPropertyFile);
                }
            }
            // A command-line jobs value wins whenever it is non-null, so an empty one hides the
            // file's j and then fails the check below.
            jobs = jobs != null ? jobs : p.getProperty("j");
            // The option's own value, as text, is the default, so a missing key keeps it; trim
            // lets "i=5 " still parse as 5.
            pollInterval = Integer.parseInt(p.getProperty("i", String.valueOf(pollInterval)).trim());
            delimiter = p.getProperty("d", delimiter);
            notificationEmails = p.getProperty("n", notificationEmails);
            optionsPropertyFile = p.getProperty("o", optionsPropertyFile);
            // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" in the
            // file turns the option off.
            reportOutput = Boolean.parseBoolean(p.getProperty("r", String.valueOf(reportOutput)).trim());
            timeout = Integer.parseInt(p.getProperty("t", String.valueOf(timeout)).trim());
            waitForComplete = Boolean.parseBoolean(p.getProperty("w", String.valueOf(waitForComplete)).trim());
            // A file's l replaces the command-line overrides wholly rather than adding to them;
            // each comma-separated part is trimmed later.
            fileOverrides = p.containsKey("l") ? p.getProperty("l").split(",") : fileOverrides;
            verbose = Boolean.parseBoolean(p.getProperty("v", String.valueOf(verbose)).trim());
        }
        if (jobs == null || jobs.trim().isEmpty()) {
            throw new IllegalArgumentException("No job to execute");
        }
        Map<String, String> dataflowOptions = new LinkedHashMap<>();
        // Every entry of the options file becomes a dataflow option as it stands; their order
        // follows stringPropertyNames, not the file.
        if (optionsPropertyFile != null) {
            Properties options = load(optionsPropertyFile);
            for (String name : options.stringPropertyNames()) {
                dataflowOptions.put(name, options.getProperty(name));
            }
        }
        Map<String, String> locations = new LinkedHashMap<>();
        Map<String, String> locationSchemas = new LinkedHashMap<>();
        if (fileOverrides != null) {
            for (String override : fileOverrides) {
                // The stage ends at the first '=', so a url may itself contain '='; eq <= 0
                // rejects both a missing '=' (-1) and an empty stage such as "=url" (0).
                int eq = override.indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("File override must be stage=url: " + override);
                }
                String stage = override.substring(0, eq).trim();
                String url = override.substring(eq + 1).trim();
                // "Read:schema=file:/s.xml" stores "file:/s.xml" under stage "Read" in
                // locationSchemas, while "Read=file:/in.csv" goes to locations; a repeated stage
                // keeps its last url.
                if (stage.endsWith(":schema")) {
                    locationSchemas.put(stage.substring(0, stage.length() - ":schema".length()), url);
                } else {
                    locations.put(stage, url);
                }
            }
        }
        return new JobSettings(host, port, secured, user, password, split(jobs), pollInterval, delimiter, split(notificationEmails),
                dataflowOptions, locations, locationSchemas, reportOutput, timeout, waitForComplete, verbose);
    }

    /**
     * Trims each comma-separated item and drops blank ones, so "a, ,b" gives [a, b] and null gives
     * an empty list.
     */
    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private static Properties load(String file) throws IOException {
        Properties p = new Properties();
        // Read as UTF-8 through a Reader, since Properties.load on a raw stream would assume
        // ISO-8859-1; the file is closed even when parsing fails.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        return p;
    }
}
