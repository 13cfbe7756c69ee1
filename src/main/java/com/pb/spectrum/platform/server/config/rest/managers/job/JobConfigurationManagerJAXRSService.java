/*
 * Serves the REST endpoints under /jobs for reading and changing the malformed-record limit,
 * submitting jobs, querying job status and history, fetching snapshots, stage streams and exposed
 * job names, adding comments, and downloading resource bundles and reports. Each endpoint hands
 * its work to one of the collaborators injected through the setters, so every setter must have
 * been called before requests arrive. Most failures are logged and rethrown as
 * WebApplicationException, while the bundle and report downloads rethrow IOException and the
 * streams endpoint uses SpectrumWebApplicationException. The date-range history query flows from
 * listJobExecutionState through the private getJobStatus, which builds the query, to
 * translateJobs, which converts the rows.
 */
package com.pb.spectrum.platform.server.config.rest.managers.job;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.managers.job.JobResult;
import com.g1.dcg.managers.util.StreamingOutputStreamCopier;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.job.JobConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;
import com.pb.spectrum.platform.server.runtime.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundleTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionException;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionException;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionProvider;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.g1.dcg.managers.util.FieldTranslator.JOB;
import static com.g1.dcg.managers.util.FieldTranslator.TYPE_FIELD;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.and;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.eq;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.gte;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.in;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.lte;

@Manager
@Path("/jobs")
public class JobConfigurationManagerJAXRSService {
    private static final Logger log = LoggerFactory.getLogger(JobConfigurationManagerJAXRSService.class);

    /**
     * Collaborators are injected by setter, and each stays null until its setter runs.
     */
    private DataflowConfigurationManager dataflowConfigurationManager;

    private JobConfigurationManager jobConfigurationManager;

    private JobRuntimeProvider jobRuntimeProvider;

    private JobTransactionProvider jobTransactionProvider;

    private ReportTransactionProvider reportTransactionProvider;

    /**
     * Used only to create statement builders for the two history queries, in getRunningJobs and
     * the private getJobStatus.
     */
    private EntityManager entityManager;

    public void setDataflowConfigurationManager(DataflowConfigurationManager dataflowConfigurationManager) {
        this.dataflowConfigurationManager = dataflowConfigurationManager;
    }
    
    public void setReportTransactionProvider(ReportTransactionProvider reportTransactionProvider) {
		this.reportTransactionProvider = reportTransactionProvider;
	}

    public void setJobConfigurationManager(JobConfigurationManager jobConfigurationManager) {
        this.jobConfigurationManager = jobConfigurationManager;
    }

    public void setJobRuntimeProvider(JobRuntimeProvider jobRuntimeProvider) {
        this.jobRuntimeProvider = jobRuntimeProvider;
    }

    public void setJobTransactionProvider(JobTransactionProvider jobTransactionProvider) {
        this.jobTransactionProvider = jobTransactionProvider;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @GET
    @Path("/configuration")
    @Produces(MediaType.APPLICATION_JSON)
    public JobConfiguration getJobConfiguration() {
        // A negative stored limit comes back with terminateJob false, because the JobConfiguration
        // constructor derives the flag from the sign.
        long maximumMalformedRecords = jobConfigurationManager.getMaximumMalformedRecords();
        return new JobConfiguration(maximumMalformedRecords);
    }

    @PUT
    @Path("/configuration")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setJobConfiguration(JobConfiguration jobConfiguration) {
        // Turning termination off stores -1 whatever count was sent. For example, a body of
        // terminateJob false with maximumMalformedRecords 50 stores -1, and a later GET returns
        // terminateJob false with -1. When the flag is true, the count is stored unchanged.
        if (jobConfiguration.isTerminateJob()) {
            jobConfigurationManager.setMaximumMalformedRecords(jobConfiguration.getMaximumMalformedRecords());
        } else {
            jobConfigurationManager.setMaximumMalformedRecords(-1);
        }
        return Response.ok().build();
    }

    @POST
    @Path("/submit/{jobDefinitionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public JobSubmitInfo submitJob(@PathParam("jobDefinitionId") String jobDefinitionId, JobOptions jobOptions) {
        try {
            return jobRuntimeProvider.submitJob(jobDefinitionId, jobOptions);
        } catch (ValidationException | JobRuntimeException e) {
            log.error("Error submitJob", e);
            throw new WebApplicationException(e);
        }
    }

    @GET
    @Path("/running")
    @Produces(MediaType.APPLICATION_JSON)
    public List<JobStatus> getRunningJobs() {
        try {
            // Selects execution history rows of the job type whose state is RUNNING, READY,
            // REPORTING or PAUSED. Rows in any other state are left out.
            Select select = entityManager.createStatementBuilder().select(ExecutionHistoryItem.class).where(and(
                    eq(TYPE_FIELD, JOB),
                    in("status.state",
                            DataflowProcessState.RUNNING.toString(),
                            DataflowProcessState.READY.toString(),
                            DataflowProcessState.REPORTING.toString(),
                            DataflowProcessState.PAUSED.toString()
                    )
            ));
            select.setMaxResults(-1);
            return jobTransactionProvider.listJobs(select);
        } catch (IOException | JobTransactionException e) {
            log.error("Error getRunningJobs", e);
            throw new WebApplicationException(e);
        }
    }

    @GET
    @Path("/{jobId}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public JobStatus getJobStatus(@PathParam("jobId") String jobId) {
        try {
            // The JobStatus returned by the transaction provider is serialized as JSON unchanged.
            return jobTransactionProvider.getJob(jobId);
        } catch (JobTransactionException e) {
            log.error("Error getJobStatus", e);
            throw new WebApplicationException(e);
        }
    }

    @GET
    @Path("/{jobId}/snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    public DataflowVersionDefinition getJobSnapshot(@PathParam("jobId") String jobId) {
        try {
            byte[] bytes = jobTransactionProvider.getJobSnapshot(jobId);
            // A job with no stored snapshot yields a null body rather than an error. Parsing runs
            // only when bytes exist.
            if (bytes == null) {
                return null;
            }
            return dataflowConfigurationManager.parseDataflowXML(bytes);
        } catch (JobTransactionException | DataflowConfigurationException e) {
            log.error("Error getJobSnapshot", e);
            throw new WebApplicationException(e);
        }
    }

    @GET
    @Path("/{jobId}/streams")
    @Produces(MediaType.APPLICATION_JSON)
    public List<StageStreamLocation> getJobStreams(@PathParam("jobId") String jobId) {
        try {
            // Unlike the other endpoints, this catches every exception and wraps it in a
            // SpectrumLocalizedException inside a SpectrumWebApplicationException.
            return jobRuntimeProvider.getJobStreams(jobId);
        } catch (Exception e) {
            log.error("Error getJobStreams", e);
            throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
        }
    }

    @PUT
    @Path("/{jobId}/comments")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response addComment(@PathParam("jobId") String jobId, String comment) {
        try {
            // The comment is the raw plain-text request body.
            jobTransactionProvider.addComment(jobId, comment);
            return Response.ok().build();
        } catch (JobTransactionException e) {
            log.error("Error addComment", e);
            throw new WebApplicationException(e);
        }
    }

    @GET
    @Path("/exposed")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> listExposedJobs() {
        try {
            // Both configuration and exposure failures from the lookup are wrapped the same way.
            return jobConfigurationManager.listExposedJobs();
        } catch (DataflowConfigurationException | ExposureConfigurationException e) {
            log.error("Error listExposedJobs", e);
            throw new WebApplicationException(e);
        }
    }

    @GET
    @Path("/{jobId}/status/{startDate}/{endDate}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<JobResult> listJobExecutionState(@PathParam("jobId") String jobId, @PathParam("startDate") String startDate, @PathParam("endDate") String endDate) {
        try {
            // Both bounds are epoch-millisecond strings. For example, "1000" becomes a Date one
            // second after the epoch. A non-numeric value throws NumberFormatException, which the
            // catch below turns into a server error.
            Date startTime = new Date(Long.parseLong(startDate));
            Date endTime = new Date(Long.parseLong(endDate));
            return getJobStatus(jobId, startTime, endTime);
        } catch (Exception e) {
            log.error("Error listJobExecutionState", e);
            // Only this endpoint builds an explicit 500 response, with the exception message as a
            // plain-text body.
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @GET
    @Path("/resourcebundle/{bundleId}/{bundleName}")
    public StreamingOutput getResourceBundle(@PathParam("bundleId") String id, @PathParam("bundleName") String name) throws IOException {
        try {
            // A null location means the id and name pair is unknown and is reported as
            // IOException. Otherwise the stream is opened here and handed to
            // StreamingOutputStreamCopier, which produces the response body.
            URL url = jobTransactionProvider.getResourceBundleLocation(id, name);
            if (url == null) {
                throw new IOException("Unknown job resource bundle id=" + id + ", name=" + name);
            }
            return new StreamingOutputStreamCopier(url.openStream());
        } catch (JobTransactionException e) {
            log.error("Error getResourceBundle", e);
            throw new IOException(e);
        }
    }

	@GET
	@Path("/report/{reportId}")
	public Response getReport(@PathParam("reportId") String id) throws IOException {
        // A missing report and a provider failure both surface as IOException, and only the
        // provider failure is logged.
        Report rpt;
		try {
			rpt = reportTransactionProvider.getReport(id);
			if (rpt == null) {
				throw new IOException("Unknown report ID: " + id);
			}
		} catch (ReportTransactionException e) {
			log.error("Error getReport", e);
			throw new IOException(e);
		}

		// The content type is looked up by output format key, for example "pdf" gives
		// application/pdf. A format that is not in the table, such as "PDF" or null, falls back to
		// application/octet-stream.
		String contentType = CONTENT_TYPES.get(rpt.getOutputFormat());
		return Response
				.ok(rpt.getReportContents().getReportBytes())
				.type(contentType != null ? contentType : MediaType.APPLICATION_OCTET_STREAM)
				.build();
	}

    /**
     * Returns the history of jobs with the given name whose start time lies between startTime and
     * one second past endTime. For example, an endTime of 10000 ms gives an upper bound of 11000
     * ms.
     */
    private List<JobResult> getJobStatus(String jobId, Date startTime, Date endTime)
            throws JobTransactionException, IOException, ResourceBundleTransactionException, ReportTransactionException {
        StatementBuilder statementBuilder = entityManager.createStatementBuilder();
        // the end bound is widened by one second so jobs started within the end second are included
        Select select = statementBuilder.select(ExecutionHistoryItem.class).where(and(
                eq(TYPE_FIELD, JOB),
                eq("name", jobId),
                gte("started", startTime),
                lte("started", addOneSecond(endTime))
        ));
        // Integer.MAX_VALUE is used as the row cap for this range query.
        select.setMaxResults(Integer.MAX_VALUE);
        List<JobStatus> jobs = jobTransactionProvider.listJobs(select);
        return translateJobs(jobs);
    }

    /**
     * A null list becomes an empty result. Otherwise each JobStatus is wrapped in a JobResult in
     * the same order.
     */
    private List<JobResult> translateJobs(List<JobStatus> jobs) throws ReportTransactionException, ResourceBundleTransactionException {
        List<JobResult> results = new ArrayList<>();
        if (jobs != null) {
            results.addAll(jobs.stream().map(JobResult::new).collect(Collectors.toList()));
        }
        return results;
    }

    /**
     * Request and response body for the configuration endpoints. The public no-argument
     * constructor and setters let it be built from a JSON request body.
     */
    private static class JobConfiguration {
        private boolean terminateJob;

        private long maximumMalformedRecords;

        public JobConfiguration() {
        }

        JobConfiguration(long maximumMalformedRecords) {
            // Any negative limit means jobs are not terminated, while zero counts as a terminating
            // limit.
            this.terminateJob = maximumMalformedRecords >= 0;
            this.maximumMalformedRecords = maximumMalformedRecords;
        }

        public boolean isTerminateJob() {
            return terminateJob;
        }

        public void setTerminateJob(boolean terminateJob) {
            this.terminateJob = terminateJob;
        }

        public long getMaximumMalformedRecords() {
            return maximumMalformedRecords;
        }

        public void setMaximumMalformedRecords(long maximumMalformedRecords) {
            this.maximumMalformedRecords = maximumMalformedRecords;
        }
    }

    private Date addOneSecond(Date date) {
        // Uses a default-zone Calendar only to add one second. For example, a Date at 5000 ms
        // becomes 6000 ms.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, 1);
        return calendar.getTime();
    }


    /**
     * Maps report output format keys to content types. It is filled once in the static initializer
     * and only read afterwards, by getReport.
     */
    private static Map<String, String> CONTENT_TYPES = new HashMap<>();
    static {
        CONTENT_TYPES.put("html", "text/html");
        CONTENT_TYPES.put("pdf", "application/pdf");
        CONTENT_TYPES.put("txt", "text/plain");
    }
}
