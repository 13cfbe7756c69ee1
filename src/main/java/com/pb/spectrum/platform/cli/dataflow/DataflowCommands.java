/*
 * Provides shell commands that manage dataflows and jobs on a server over REST: importing and
 * exporting dataflow XML files, listing, deleting, exposing and unexposing dataflows, listing a
 * dataflow's source and sink stages, running jobs, and showing a job's execution history. Most
 * commands get a RESTConnection from the injected CliContext, build a URL under the dataflow or
 * job base path, and turn the response into a string for the shell. Failures do not propagate.
 * They are sorted by HTTP status into a short message on the java.util.logging logger, with full
 * detail on the slf4j debug log, and the command returns null. Job execution differs: it passes
 * settings to JobExecutor and writes all its output through a PrintStream backed by the CLI
 * logger.
 */
package com.pb.spectrum.platform.cli.dataflow;

import com.g1.dcg.job.JobExecutor;
import com.g1.dcg.job.JobSettings;
import com.g1.dcg.job.JobSettingsFactory;
import com.g1.dcg.job.Result;
import com.g1.dcg.job.formatters.ResultsFormatter;
import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;
import com.pb.spectrum.cli.CliLogger;
import com.pb.spectrum.cli.LoggerPrintStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DataflowCommands implements CommandMarker {
	/**
	 * Receives debug-level detail, usually with the exception attached, while errLogger receives
	 * the short message the user sees.
	 */
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(DataflowCommands.class);
	/**
	 * Every failure path reports through severe() on this logger, so user-visible errors depend on
	 * how java.util.logging is configured for this class name.
	 */
	Logger errLogger = Logger.getLogger(this.getClass().getName());
	/**
	 * Base path for every dataflow request; commands add the dataflow name, flags or sub-resources
	 * as extra segments.
	 */
	public static final String DATAFLOW_SERVICE_URL = "/managers/PlatformConfiguration/dataflows";
    public static final String JOB_SERVICE_URL = "/managers/PlatformConfiguration/jobs";
	/**
	 * The platform line separator, used to join the history header to its table and to end each
	 * source/sink line.
	 */
	static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * One formatter with one pattern both parses the user's from/to options and formats the
     * history timestamps, so input and output look the same.
     */
    final SimpleDateFormat statusDateFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	/**
	 * A file saved with a UTF-8 byte order mark decodes to this leading character, which import
	 * strips before posting.
	 */
	static final String UTF8_BOM = "\uFEFF";
	static final String FOLDER_PATH = "folderPath";
	static final String CREATE = "create";
	
	/**
	 * Set only through setContext; every command calls context.getConnection() or reads connection
	 * details from it, so it must be injected before any command runs.
	 */
	private CliContext context;
	private Map<Integer, String> dataflowTypes = new HashMap<Integer, String>();
	private Set<String> sourceSinkStageNames = null;
	
	/**
	 * Fills dataflowTypes with the labels for type codes 0, 1 and 2.
	 */
	public DataflowCommands() {
		dataflowTypes.put(0, "Subflow");
		dataflowTypes.put(1, "Service");
		dataflowTypes.put(2, "Job");
	}

	/**
	 * Spring calls this setter at startup to supply the shared CLI context.
	 */
	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}	
		
	@CliCommand(value = "dataflow import", help = "Import dataflow")
	public String importDataflow(
						@CliOption(key = {"", "f", "file" }, mandatory = true, help = "Path of the .df file you want to import. The path is relative to the Administration Utility folder.")
						final String file,
						@CliOption(key = {"u", "update" }, mandatory = false, unspecifiedDefaultValue = "true", help = "Whether to overwrite the existing dataflow")
						final boolean overwrite,
						@CliOption(key = {"p", "path" }, mandatory = false, help = "Path of the Enterprise Designer Server Explorer folder to import the flow into.")
						final String folder,
						@CliOption(key = {"c", "create" }, mandatory = false, unspecifiedDefaultValue = "true", help = "Whether to create the folder if it does not exist")
						final boolean create
						) {
		// The label lets a missing file leave the try block with break, falling through to the
		// final return null, the same result as a caught failure.
		dataflow:
		try {
			RESTConnection connection = context.getConnection();

			File dataflowFile = new File(file);
			// The path is resolved against the current working directory, and the absolute form is
			// logged so the user can see where the lookup went.
			if (!dataflowFile.exists()) {
				errLogger.severe("Dataflow file does not exist: " + dataflowFile.getAbsoluteFile());
				break dataflow;
			}
			
			StringBuffer sb = new StringBuffer(); 
			BufferedReader bReader = new BufferedReader(new InputStreamReader(new FileInputStream(dataflowFile), "UTF-8"));
			String str;
			
			// readLine drops line terminators, so each line is rejoined with "\n": CRLF files are
			// sent with LF endings, and a trailing newline is always added.
			while ((str = bReader.readLine()) != null) {
				sb.append(str);
				sb.append("\n");
			}
			bReader.close();
			String contents = sb.toString();
			// Only one leading mark is removed, and only when it is the very first character of
			// the decoded text.
			if (contents.startsWith(UTF8_BOM)) {
				contents = contents.substring(1);
			}
			
			String dir = folder;
			// The overwrite flag becomes the last path segment, for example ".../dataflows/true"
			// by default.
			String url = DATAFLOW_SERVICE_URL + "/" + overwrite;
			// With no folder option the URL has no query string at all, and create is never sent.
			if (!StringUtils.isEmpty(dir)) {
				// A lone "/" is kept as is; otherwise leading slashes are stripped, so
				// "/Reports/Daily" becomes "Reports/Daily", while "///" becomes empty and adds no
				// folder parameters.
				if (!"/".equals(dir)) {
					dir = dir.replaceAll("^/+", "");
				}
				if (!StringUtils.isEmpty(dir)) {
					// URLEncoder uses form encoding, so "Reports/Daily" is sent as
					// "Reports%2FDaily" and spaces become "+"; create is appended only together
					// with folderPath.
					url = url + "?" + FOLDER_PATH + "=" + URLEncoder.encode(dir, "UTF-8") + "&" + CREATE + "=" + create; 
				}
			}
			// The XML goes up as the request body with a UTF-8 charset, and the server's
			// plain-text reply is returned together with the file path the user gave.
			String ret = connection.post(url, contents, new MediaType("application", "xml", "UTF-8"), MediaType.TEXT_PLAIN_TYPE);
			return ret + " [" + file + "]";
		} catch (CliRESTException e) {
			// A CONFLICT status is reported as the dataflow already existing; only the catch-all
			// branch shows the server's own message.
			if (e.getStatus().equals(Status.CONFLICT)) {
				logger.debug("Dataflow already exists: " + file);
				errLogger.severe("Dataflow already exists: " + file);
			} else if (e.getStatus().equals(Status.UNAUTHORIZED)) {
				logger.debug("Unable to import dataflow: Unauthorized");
				errLogger.severe("Unable to import dataflow: Unauthorized");
			} else {
				logger.debug("Unable to import dataflow: " + file, e);
				errLogger.severe("Unable to import dataflow: " + e.getServerMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to import dataflow: " + file, e);
			errLogger.severe("Unable to import dataflow: " + e.getMessage());
		}
		return null;
	}
		
	@CliCommand(value = "dataflow export", help = "Export dataflow")
	public String exportDataflow(
						@CliOption(key = {"", "d", "dataflowName" }, mandatory = true, help = "Name of dataflow to export")
						final String dataflowName,
						@CliOption(key = {"e", "exposed" }, mandatory = true, help = "Export exposed dataflow (true/false)")
						final boolean exposed,
						@CliOption(key = {"o", "directory" }, mandatory = false, unspecifiedDefaultValue = ".", help = "Output directory")
						final String outputDirectory
			) {
		try {
			RESTConnection connection = context.getConnection();

			// The exposed flag picks which version the server returns, and it is the last path
			// segment, for example ".../dataflows/MyFlow/false".
			String dataflowXML = connection.get(DATAFLOW_SERVICE_URL + "/" + dataflowName + "/" + exposed, MediaType.APPLICATION_XML_TYPE);
			
			// The download happens before the directory is checked, so a server error is reported
			// even when the output path is also unusable.
			File outputDir = new File(outputDirectory);
			// A path that exists as a plain file is rejected; a missing directory is created along
			// with any missing parents, and the result of mkdirs is not checked.
			if (outputDir.exists() && !outputDir.isDirectory()) {
				errLogger.severe("System cannot find the output directory " + outputDirectory);
				return null;
			} else if (!outputDir.exists()) {
				outputDir.mkdirs();
			}
			
			// The file name is the dataflow name plus ".df", and FileOutputStream truncates any
			// existing file of that name.
			File dataflowFile = new File(outputDirectory, dataflowName + ".df");
			BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataflowFile), "UTF-8"));
			bWriter.write(dataflowXML);
			bWriter.close();
			
			return "Dataflow exported [" + dataflowName + "]";
		} catch (CliRESTException e) {
			// The server's BAD_REQUEST is read here as the dataflow having no exposed version.
			if (e.getStatus().equals(Status.BAD_REQUEST)) {
				logger.debug("Dataflow [" + dataflowName + "] is not exposed", e);
				errLogger.severe("Dataflow [" + dataflowName + "] is not exposed");
			} else if (e.getStatus().equals(Status.NOT_FOUND)) {
				logger.debug("Dataflow [" + dataflowName + "] does not exist", e);
				errLogger.severe("Dataflow [" + dataflowName + "] does not exist");
			} else {
				logger.debug("Unable to export dataflow [" + dataflowName + "]", e);
				errLogger.severe("Unable to export dataflow [" + dataflowName + "]: " + e.getMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to export dataflow [" + dataflowName + "]", e);
			errLogger.severe("Unable to export dataflow [" + dataflowName + "] " + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "dataflow list", help = "List all dataflows")
	public String listDataflows() {
		try {
			RESTConnection connection = context.getConnection();

			String dataflowsJSONStr = connection.get(DATAFLOW_SERVICE_URL, MediaType.APPLICATION_JSON_TYPE);
			JSONArray jsonArray = new JSONArray(dataflowsJSONStr);
			
			// An empty array gives a fixed message instead of a table with only headers.
			if (jsonArray.length() == 0) {
				return "No results";
			}
			for (int i=0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				String dataflowType = jsonObject.getString("type");
				// Copies each entry's type into a separate "dataflowType" key, which the type
				// column reads.
				jsonObject.put("dataflowType", dataflowType != null ? dataflowType : "Unknown");
			}
			
			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			// Each header pairs a column label with the JSON key that fills it, so the "type"
			// column shows dataflowType.
			tableGenerator.addHeader("name", "name");
			tableGenerator.addHeader("type", "dataflowType");
			tableGenerator.addHeader("exposed", "exposed");
			return tableGenerator.generateTable(jsonArray);
		} catch (Throwable e) {
			logger.debug("Unable to list dataflows", e);
			errLogger.severe("Unable to list dataflows - " + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "dataflow delete", help = "Delete dataflow")
	public String deleteDataflow(
						@CliOption(key = {"", "d", "dataflowName" }, mandatory = true, help = "Dataflow name")
						final String dataflowName
			) {
		try {
			RESTConnection connection = context.getConnection();
			// One DELETE to the dataflow's own path; success is reported only when no exception is
			// thrown.
			connection.delete(DATAFLOW_SERVICE_URL + "/" + dataflowName);

			return "Dataflow deleted [" + dataflowName + "]";
		} catch (CliRESTException e) {
			if (e.getStatus().equals(Status.NOT_FOUND)) {
				logger.debug("Dataflow [" + dataflowName + "] does not exist", e);
				errLogger.severe("Dataflow [" + dataflowName + "] does not exist");
			} else if (e.getStatus().equals(Status.UNAUTHORIZED)) {
				logger.debug("User not authorized to delete dataflow [" + dataflowName + "]", e);
				errLogger.severe("User not authorized to delete dataflow [" + dataflowName + "]");
			} else {
				logger.debug("Unable to delete dataflow {" + dataflowName + "]", e);
				errLogger.severe("Unable to delete dataflow [" + dataflowName + "]: " + e.getMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to delete dataflow: " + dataflowName, e);
			errLogger.severe("Unable to delete dataflow: " + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "dataflow expose", help = "Expose dataflow")
	public String exposeDataflow(
						@CliOption(key = {"", "d", "dataflowName" }, mandatory = true, help = "Dataflow name")
						final String dataflowName
			) {
		try {
			RESTConnection connection = context.getConnection();
			// Exposing is a PUT of the plain-text body "true" to the dataflow's "exposed"
			// sub-resource; unexpose sends "false" to the same path.
			connection.put(DATAFLOW_SERVICE_URL + "/" + dataflowName + "/exposed", "true", MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
			
			return "Dataflow exposed [" + dataflowName + "]";
		} catch (CliRESTException e) {
			// Compares numeric status codes rather than enum values, but matches the same 404 case
			// as the other commands.
			if (e.getStatus().getStatusCode() == Status.NOT_FOUND.getStatusCode()) {
				logger.debug("Unable to find dataflow [" + dataflowName + "]", e);
				errLogger.severe("Unable to find dataflow [" + dataflowName + "]");
			} else if (e.getStatus().equals(Status.UNAUTHORIZED)) {
				logger.debug("User not authorized to expose dataflow [" + dataflowName + "]", e);
				errLogger.severe("User not authorized to expose dataflow [" + dataflowName + "]");
			} else {
				logger.debug("Unable to expose dataflow {" + dataflowName + "]", e.getServerMessage());
				errLogger.severe("Unable to expose dataflow [" + dataflowName + "]: " + e.getServerMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to expose dataflow: " + dataflowName, e);
			errLogger.severe("Unable to expose dataflow: " + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "dataflow unexpose", help = "Unexpose dataflow")
	public String unexposeDataflow(
						@CliOption(key = {"", "d", "dataflowName" }, mandatory = true, help = "Dataflow name")
						final String dataflowName
			) {
		try {
			RESTConnection connection = context.getConnection();

			// Mirrors exposeDataflow with the body "false"; its status handling is the same apart
			// from the messages.
			connection.put(DATAFLOW_SERVICE_URL + "/" + dataflowName + "/exposed", "false", MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
			
			return "Dataflow unexposed [" + dataflowName + "]";
		} catch (CliRESTException e) {
			if (e.getStatus().getStatusCode() == Status.NOT_FOUND.getStatusCode()) {
				logger.debug("Unable to find dataflow [" + dataflowName + "]", e);
				errLogger.severe("Unable to find dataflow [" + dataflowName + "]");
			} else if (e.getStatus().equals(Status.UNAUTHORIZED)) {
				logger.debug("User not authorized to unexpose dataflow [" + dataflowName + "]", e);
				errLogger.severe("User not authorized to unexpose dataflow [" + dataflowName + "]");
			} else {
				logger.debug("Unable to unexpose dataflow {" + dataflowName + "]", e);
				errLogger.severe("Unable to unexpose dataflow [" + dataflowName + "]: " + e.getMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to unexpose dataflow: " + dataflowName, e);
			errLogger.severe("Unable to unexpose dataflow: " + e.getMessage());
		}
		return null;
	}
	
	
    @CliCommand(value = "job execute", help = "Execute jobs")
    public void executeJob(@CliOption(key = { "", "j", "jobs" }, mandatory = false, help = "A comma-separated list of jobs to run. Job names are case-sensitive. Jobs are started in the order listed.") final String jobs, 
    					@CliOption(key = { "f", "jobPropertyFile" }, mandatory = false, help = "Specifies a path to a job property jobPropertyFile. A job property jobPropertyFile contains job executor arguments.") final String jobPropertyFile,
    					@CliOption(key = { "i", "pollInterval" }, mandatory = false, help = "Specifies how often to check for completed jobs, in seconds. The default is 5.", unspecifiedDefaultValue = "5") final int interval,
    					@CliOption(key = { "d", "delimiterChar" }, mandatory = false, help = "Sets an instance/status delimiter. This appears in synchronous outputonly and defaults to '|'.", unspecifiedDefaultValue = "|") final String delimiter,
    					@CliOption(key = { "n", "notificationEmails" }, mandatory = false, help = "Specifies a comma-separated list of additional email addresses for configured job notifications.") final String emails,
    					@CliOption(key = { "o", "optionPropertyFile" }, mandatory = false, help = "Specifies a path to a dataflow options property jobPropertyFile. A dataflow options property jobPropertyFile contains options that control how the dataflow processes data.") final String optionsPropertyFile,
    					@CliOption(key = { "r", "reportOutput" }, mandatory = false, help = "Returns a delimited list with the information about the job written to output", unspecifiedDefaultValue = "false") final boolean reportOutput,
    					@CliOption(key = { "t", "timeoutInSeconds" }, mandatory = false, help = "Sets the timeout (in seconds) for synchronous mode. The default is 3600", unspecifiedDefaultValue = "3600") final int timeout,
    					@CliOption(key = { "w", "waitForComplete" }, mandatory = false, help = "Specifies to wait for jobs to complete in a synchronous mode", unspecifiedDefaultValue = "false") final boolean waitForComplete,
    					@CliOption(key = { "l", "fileOverrides" }, mandatory = false, help = "Overrides the input/output file locations and schemas.") final String[] fileOverrides,
    					@CliOption(key = { "v", "verbose" }, mandatory = false, help = "Return verbose output.", unspecifiedDefaultValue = "false") final boolean verbose) {
    	
    	// job output goes through the CLI logger
    	PrintStream out = new LoggerPrintStream(CliLogger.getLogger(true, true));

        try {
        	// At least one source of job names is required: the jobs list or a property file that
        	// supplies them.
        	if (jobs == null && jobPropertyFile == null) {
        		out.println("You should specify a default 'j' or 'f' option for this command.");
        		// The finally block still runs on this early return, so the stream is closed here
        		// too.
        		return;
        	}
            // Connection details come from the shared context, not from options, so jobs run
            // against the server and user the shell is connected as.
            JobSettings settings = new JobSettingsFactory().create(
            	context.getHostname(),
                context.getPort(),
                context.isSecured(),
                context.getUsername(),
                context.getPassword(),
                jobs,
                jobPropertyFile,
                interval,
                delimiter,
                emails,
                optionsPropertyFile,
                reportOutput,
                timeout,
                waitForComplete,
                fileOverrides,
                verbose,
                out
            );
            JobExecutor jobExecutor = new JobExecutor();
            // The executor gets the same stream, so its messages and the formatted results below
            // share one output.
            List<Result> results = jobExecutor.executeJob(settings, out);            
            // The synchronous and report flags are read back from the settings object rather than
            // from the raw options, so formatting follows whatever the factory settled on.
            out.println(new ResultsFormatter(settings.isSynchronous(), settings.isReportFormat(), results).format());            
        } catch (Throwable e) {
            out.println("Unable to execute job: " + e.getMessage());
        } finally {
        	// Closing the stream after every run, successful or not, means each invocation builds
        	// a fresh one.
        	out.close();
        }
    }


    @CliCommand(value = "job history list", help = "List execution history of a job")
	public String listJobStatus(
						@CliOption(key = {"", "j", "jobName" }, mandatory = true, help = "job name")
						final String jobName,
						@CliOption(key = {"f", "from datetime" }, mandatory = false, help = "Execution started at or after datetime (MM-dd-yyyy HH:mm:ss) - default to the beginning of current date")
						final String startDateStr,
						@CliOption(key = {"t", "to datetime" }, mandatory = false, unspecifiedDefaultValue = "12-31-9999 23:59:59", help = "Execution started before or at datetime (MM-dd-yyyy HH:mm:ss) - default to 12-31-9999 23:59:59")
						final String endDateStr
			) {
		try {
			Date startDate = null;
			// With no from option the range starts at midnight today in local time; a call at
			// 14:35 uses 00:00:00 of the same day.
			if (StringUtils.isEmpty(startDateStr)) {
				startDate = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH); //set to the start of today
			} else {
				startDate = statusDateFormatter.parse(startDateStr);
			}
			Date endDate = null;
			// An empty to option falls back to the same far-future end used as the option's
			// default, so the range has no practical upper bound.
			if (StringUtils.isEmpty(endDateStr)) {
				endDate = statusDateFormatter.parse("12-31-9999 23:59:59"); 
			} else {
				endDate = statusDateFormatter.parse(endDateStr);
			}
			RESTConnection connection = context.getConnection();
			// Both bounds travel as epoch milliseconds in the path,
			// ".../jobs/<jobName>/status/<startMillis>/<endMillis>".
			String	url = JOB_SERVICE_URL + "/" + jobName + "/status/" + startDate.getTime() + "/" + endDate.getTime();

			String jsonString =  connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			
			JSONArray jsonArray = StringUtils.isEmpty(jsonString) ? new JSONArray() : new JSONArray(jsonString);
			
			if (StringUtils.isEmpty(jsonString) || jsonArray.length() <= 0) {
				return "No results";
			}
			
			List<JSONObject> objList = new ArrayList<JSONObject>();

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Timestamps arrive as epoch milliseconds and are replaced in place with formatted
				// strings; null values are left as they are and show as blank or null in the
				// table.
				if (!jsonObject.isNull("started")) {
					Date startTime = new Date((Long) jsonObject.get("started"));
					jsonObject.put("started", statusDateFormatter.format(startTime));
				}

				if (!jsonObject.isNull("finished")) {
					Date endTime = new Date((Long) jsonObject.get("finished"));
					jsonObject.put("finished",  statusDateFormatter.format(endTime));
				}

				objList.add(jsonObject);
			}
			// Reversing the server's order puts the last returned execution first in the table.
			Collections.reverse(objList);
			JSONArray jsonDisplayArray = new JSONArray(objList);
			
			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			// The column label and JSON key differ here, for example "id" is filled from "num" and
			// "comments" from "comment".
			tableGenerator.addHeader("id", "num");
			tableGenerator.addHeader("report", "reports");
			tableGenerator.addHeader("user", "user");
			tableGenerator.addHeader("start time", "started");
			tableGenerator.addHeader("end time", "finished");
			tableGenerator.addHeader("status", "status");
			tableGenerator.addHeader("succeeded", "recordsSucceeded");
			tableGenerator.addHeader("failed", "recordsFailed");
			tableGenerator.addHeader("malformed", "recordsMalformed");
			tableGenerator.addHeader("comments", "comment");
				
			// The header shows the effective range after defaults, so the user can see which
			// window was searched.
			String ret = "Job [" + jobName + "] execution(s) started between " + statusDateFormatter.format(startDate) + " and " + statusDateFormatter.format(endDate);
			return ret + NEW_LINE + tableGenerator.generateTable(jsonDisplayArray);
		} catch (CliRESTException e) {
			// Only NOT_FOUND gets its own message; any other status shows the server's message.
			if (e.getStatus().equals(Status.NOT_FOUND)) {
				logger.debug("Unable to find job status [" + jobName + "]", e);
				errLogger.severe("Unable to find job status [" + jobName + "]");
			} else {
				logger.debug("Unable to get job status [" + jobName + "]", e.getServerMessage());
				errLogger.severe("Unable to get job status [" + jobName + "]: " + e.getServerMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to get job status [" + jobName + "]", e);
			errLogger.severe("Unable to get job status [" + jobName + "]: " + e.getMessage());
		}
		return null;
	}    	
	
	@CliCommand(value = "dataflow sourcesink list", help = "Lists the stages in a dataflow that specify the input for the dataflow and the the output from the dataflow.")
	public String listSourceSinkStages(
						@CliOption(key = {"", "d", "dataflowName" }, mandatory = true, help = "Specifies the name of the dataflow whose sources and sinks you want to list.")
						final String dataflowName,
						@CliOption(key = {"e", "exposed" }, mandatory = true, help = "Specifies whether to list the sources and sinks for the exposed version of the dataflow or the latest saved version.(true/false)")
						final boolean exposed,
						@CliOption(key = {"o", "overwritableOnly" }, mandatory = false, unspecifiedDefaultValue = "false", help = "Specifies whether to list only those sources and sinks that allow file overrides at runtime.")
						final boolean overwritableOnly
						) {

		try {
			RESTConnection connection = context.getConnection();

			// The dataflow name is URL-encoded here because it forms one path segment; both flags
			// always go in the query string, for example "?exposed=true&overwritableOnly=false".
			String url = DATAFLOW_SERVICE_URL + "/" + URLEncoder.encode(dataflowName,  "UTF-8") + "/sourcesink";
			url = url + "?exposed=" + exposed + "&overwritableOnly=" + overwritableOnly;
			String stageJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			
			// An empty body and an empty array both give "No results", and the empty body is
			// checked first because it would fail as JSON.
			if (StringUtils.isEmpty(stageJSONStr)) {
				return "No results";
			}
			JSONArray jsonArray = new JSONArray(stageJSONStr);
			if (jsonArray.length() == 0) {
				return "No results";
			}
			String result = "";
			for (int i=0; i < jsonArray.length(); i++) {
				// Each stage is printed with its JSON toString on its own line, so the result ends
				// with a trailing separator.
				result = result + jsonArray.get(i) + NEW_LINE;
			}
			return result;
		} catch (CliRESTException e) {
			if (e.getStatus().equals(Status.NOT_FOUND)) {
				logger.debug("Unable to find dataflow [" + dataflowName + "]", e);
				errLogger.severe("Unable to find dataflow [" + dataflowName + "]");
			} else if (e.getStatus().equals(Status.BAD_REQUEST)) {
				logger.debug("Unable to find exposed dataflow [" + dataflowName + "]", e);
				errLogger.severe("Unable to find exposed dataflow [" + dataflowName + "]");
			} else {
				logger.debug("Unable to list dataflow source/sink stages ", e);
				errLogger.severe("Unable to list dataflow source/sink stages - " + e.getServerMessage());
			}
		} catch (Throwable e) {
			logger.debug("Unable to list dataflow source/sink stages ", e);
			errLogger.severe("Unable to list dataflow source/sink stages - " + e.getMessage());
		}
		return null;
	}
}
