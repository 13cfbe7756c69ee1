/*
 * Exposes REST endpoints under /flows for jobs and process flows. They browse, count, export and
 * delete execution history, download reports, and pause, resume or cancel running flows. Search
 * endpoints look up a SelectBuilder by the "field" query parameter and let it turn the other query
 * parameters into a query for the history provider. Each returned record then goes through
 * getHistoryItem, which recurses into nested job runs and applies permissions. Action and delete
 * endpoints parse the flow type path segment into FlowType and dispatch to the job or process-flow
 * collaborator. Failures are logged and rethrown as SpectrumWebApplicationException, mostly with
 * status 422.
 */
package com.pb.spectrum.platform.server.config.rest.managers.flows;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.config.rest.ParameterMapFactory;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.SecurableUtil;
import com.pb.spectrum.platform.server.config.rest.managers.flows.export.FlowHistoryExporter;
import com.pb.spectrum.platform.server.config.rest.managers.flows.items.HistoryItem;
import com.pb.spectrum.platform.server.config.rest.managers.flows.items.HistoryItemChild;
import com.pb.spectrum.platform.server.config.rest.managers.flows.search.SelectBuilder;
import com.pb.spectrum.platform.server.config.rest.managers.flows.search.SelectBuilderFactory;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.ActionType;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.FlowStatus;
import com.pb.spectrum.platform.server.config.rest.managers.flows.types.FlowType;
import com.pb.spectrum.platform.server.runtime.api.job.JobRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimePublisher;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionException;
import com.pb.spectrum.platform.server.transaction.api.history.HistoryTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ActivityStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.report.Report;
import com.pb.spectrum.platform.server.transaction.api.report.ReportContents;
import com.pb.spectrum.platform.server.transaction.api.report.ReportDescriptor;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionException;
import com.pb.spectrum.platform.server.transaction.api.report.ReportTransactionProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mounted at /flows; every endpoint path below is relative to it.
 */
@Path("/flows")
@Manager
public class FlowTransactionJAXRSService {

	private static final Logger log = LoggerFactory.getLogger(FlowTransactionJAXRSService.class);
    /**
     * Status sent for provider, parsing and action failures; it is given as a plain number rather
     * than a Response.Status constant.
     */
    private static final int STATUS_ENTITY_UNPROCESSABLE = 422;	
	/**
	 * Row cap for the unpaged listing and the export. For example, a search matching 12000 runs
	 * returns only the first 5000 by itemID.
	 */
	private final static int MAX_NUMBER_OF_RECORDS = 5000;
	/**
	 * Key under which the underlying exception message is passed as a parameter of the localized
	 * error.
	 */
	private static final String ERROR = "error";
    /**
     * Alias given to the count column that countItems adds to the aggregate query.
     */
    private static final String COUNT = "total";

	/**
	 * Collaborators are set through the setters below. No endpoint checks them for null, so each
	 * must be injected before requests are served.
	 */
	private JobTransactionProvider jobTransactionProvider;
	private ProcessFlowTransactionProvider processFlowTransactionProvider;
	private HistoryTransactionProvider historyTransactionProvider;
	private JobRuntimePublisher jobRuntimePublisher;
	private ProcessFlowRuntimePublisher processFlowRuntimePublisher;
	private ReportTransactionProvider reportTransactionProvider;
	private SelectBuilderFactory selectBuilderFactory;
	private SecurableUtil securableUtil;

    public void setHistoryTransactionProvider(
            HistoryTransactionProvider historyTransactionProvider) {
        this.historyTransactionProvider = historyTransactionProvider;
    }

    public void setJobTransactionProvider(
            JobTransactionProvider jobTransactionProvider) {
        this.jobTransactionProvider = jobTransactionProvider;
    }

    public void setJobRuntimePublisher(
            JobRuntimePublisher jobRuntimePublisher) {
        this.jobRuntimePublisher = jobRuntimePublisher;
    }

    public void setProcessFlowTransactionProvider(
            ProcessFlowTransactionProvider processFlowTransactionProvider) {
        this.processFlowTransactionProvider = processFlowTransactionProvider;
    }

    public void setProcessFlowRuntimePublisher(
            ProcessFlowRuntimePublisher processFlowRuntimePublisher) {
        this.processFlowRuntimePublisher = processFlowRuntimePublisher;
    }
    
    public void setSelectBuilderFactory(SelectBuilderFactory factory) {
        this.selectBuilderFactory = factory;
    }

    public void setReportTransactionProvider(ReportTransactionProvider provider) {
    	this.reportTransactionProvider = provider;
    }
    
	public void setSecurableUtil(SecurableUtil securableUtil) {
		this.securableUtil = securableUtil;
	}
    
	/**
	 * Unpaged search with a fixed order of itemID ascending, starting at the first row and capped
	 * at MAX_NUMBER_OF_RECORDS. Localized exceptions keep their own error info. History failures
	 * are wrapped under the generic unexpected-error key, with the message as a parameter.
	 */
	@GET @javax.ws.rs.Path("/history") @Produces(MediaType.APPLICATION_JSON)
    public List<HistoryItem> list(@QueryParam("field") String fieldName,  @QueryParam("operator") String operator, @Context UriInfo uriInfo) {
        try {
            return listItems(fieldName, operator, uriInfo, "itemID", 0, MAX_NUMBER_OF_RECORDS, true);
        } catch (SpectrumLocalizedException e) {
            log.error("Error list history", e);
            throw new SpectrumWebApplicationException(e);
        } catch (HistoryTransactionException e) {
            log.error("Error list history", e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
        }    	
    }

    /**
     * Paged search with limit and skip taken from the path. For example,
     * /history/started/50/100/false returns rows 101 to 150 ordered by "started" descending. An
     * orderBy of "undefined" adds no ordering.
     */
    @GET @javax.ws.rs.Path("/history/{orderBy}/{limit}/{skip}/{ascending}") @Produces(MediaType.APPLICATION_JSON)
    public List<HistoryItem> listPages(@PathParam("orderBy") String orderBy, @PathParam("limit") int limit, @PathParam("skip") int skip, @PathParam("ascending") boolean ascending, @QueryParam("field") String fieldName, @QueryParam("operator") String operator, @Context UriInfo uriInfo) {
        try {
            return listItems(fieldName, operator, uriInfo, orderBy, skip, limit, ascending);
        } catch (SpectrumLocalizedException e) {
            log.error("Error list history", e);
            throw new SpectrumWebApplicationException(e);
        } catch (HistoryTransactionException e) {
            log.error("Error list history", e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
        }
    }

    /**
     * Uses the same field, operator and child-inclusion rules as the listing, so a pager can pair
     * it with listPages. Returns 0 when the field has no builder.
     */
    @GET @javax.ws.rs.Path("/history/count") @Produces(MediaType.APPLICATION_JSON)
    public Long count(@QueryParam("field") String fieldName,  @QueryParam("operator") String operator, @Context UriInfo uriInfo) {
        try {
            return countItems(fieldName, operator, uriInfo);
        } catch (SpectrumLocalizedException e) {
            log.error("Error list history", e);
            throw new SpectrumWebApplicationException(e);
        } catch (HistoryTransactionException | IOException e) {
            log.error("Error list history", e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
        }
    }

    @GET @javax.ws.rs.Path("/history/{flowId}") @Produces(MediaType.APPLICATION_JSON)
    public HistoryItem getDataFlow(@PathParam("flowId") String flowId) {
    	try {    		
            HistoryItem historyItem = null;
            // A null result means no record has this id, and the method then returns null, which
            // JAX-RS sends as 204 No Content rather than 404.
            ExecutionHistoryItem item = historyTransactionProvider.getHistoryItem(flowId);
            if (item != null) {
                historyItem = getHistoryItem(item);
            }
            return historyItem;
        } catch (HistoryTransactionException e) {
            log.error("Error get history for df " + flowId, e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
        }    	
    }
    
    /**
     * Builds the whole item, including nested job lookups, then returns the first child whose name
     * equals activityName. Returns null, and so 204, when the flow or the activity is not found.
     */
    @GET @javax.ws.rs.Path("/history/{flowId}/{activityName}") @Produces(MediaType.APPLICATION_JSON)
    public HistoryItemChild getDataFlowChild(@PathParam("flowId") String flowId, @PathParam("activityName") String activityName) {
    	try {
            HistoryItemChild historyItemChild = null;
            ExecutionHistoryItem item = historyTransactionProvider.getHistoryItem(flowId);
            if (item != null) {
                HistoryItem historyItem = getHistoryItem(item);
                for (HistoryItemChild child : historyItem.getChildren()) {
                    if (child.getName().equals(activityName)) {
                        historyItemChild = child;
                        break;
                    }
                }
            }
            return historyItemChild;
        } catch (HistoryTransactionException e) {
            log.error("Error get history for df " + flowId + "activity " + activityName, e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
        }
    }

	/**
	 * Report descriptors come straight from the report provider without conversion.
	 */
	@GET @javax.ws.rs.Path("/reports/{flowId}") @Produces(MediaType.APPLICATION_JSON)
	public Collection<ReportDescriptor> getDataFlowReports(@PathParam("flowId") String flowId) {
		try {
			return reportTransactionProvider.listReports(flowId);
		} catch (ReportTransactionException e) {
			log.error("Error get report for df " + flowId, e);
			Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
			LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
			throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
		}
	}

	@GET @javax.ws.rs.Path("/report/{reportId}")
	public Response getDataFlowReport(@PathParam("reportId") String reportId) {
        try {
        	Report report = reportTransactionProvider.getReport(reportId);
        	// A missing report or missing contents still yields 200 with no body, so clients must
        	// treat an empty response as "nothing to download".
        	if (report == null) return Response.ok().build();
        	ReportContents rc = report.getReportContents();
        	if (rc == null) return Response.ok().build();
        	// The download name is the report name plus its output format; for example "Summary"
        	// and "pdf" give Summary.pdf.
        	String fn = report.getName() + "." + report.getOutputFormat();
        	ResponseBuilder rb = Response.ok(rc.getReportBytes(), "application/octet-stream");
        	rb.header("Content-Disposition", "attachment; filename=\"" + fn + "\"");
        	// Under CORS a browser script can read only exposed response headers, so this lets
        	// cross-origin clients read ReportFile-Name instead of parsing Content-Disposition.
        	rb.header("Access-Control-Expose-Headers", "ReportFile-Name");
        	rb.header("ReportFile-Name", fn);
        	return rb.build();
        } catch (ReportTransactionException e) {
            log.error("Error get report " + reportId, e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
        }
	}
    
	/**
	 * Runs the same capped search as list, then writes the rows to a spreadsheet file through
	 * FlowHistoryExporter and streams it back.
	 */
	@GET @javax.ws.rs.Path("/export")
	public Response getDataFlowExportData(@QueryParam("field") String fieldName, @QueryParam("operator") String operator, @Context UriInfo uriInfo) {
    try {
		List<HistoryItem> historyItems = listItems(fieldName, operator, uriInfo, "itemID", 0, MAX_NUMBER_OF_RECORDS, true);
		// No matches gives 200 with no body, not an empty spreadsheet.
		if (historyItems.size() == 0) return Response.ok().build();
		FlowHistoryExporter exporter = new FlowHistoryExporter();
		File resultXLS = exporter.createReportXLS(historyItems);

		// The entity is a buffered stream over the generated file, which the JAX-RS runtime reads
		// while writing the response.
		ResponseBuilder rb = Response.ok(new BufferedInputStream(new FileInputStream(resultXLS)), "application/octet-stream");
        rb.header("Content-Disposition", "attachment; filename=\"" + resultXLS.getName() + "\"");
        rb.header("Access-Control-Expose-Headers", "ReportFile-Name");
        rb.header("ReportFile-Name", resultXLS.getName());
        return rb.build();
    } catch (SpectrumLocalizedException e) {
        log.error("Error export history", e);
        throw new SpectrumWebApplicationException(e);
    } catch (HistoryTransactionException | FileNotFoundException e) {
        log.error("Error export history", e);
        Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
        LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
        throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
    }
    }
    
	/**
	 * flowType must equal a FlowType constant name exactly, because enum valueOf is
	 * case-sensitive. An unknown name throws IllegalArgumentException, which the catch below turns
	 * into 422, not 501.
	 */
	@DELETE @javax.ws.rs.Path("/history/{flowType}/{flowId}") 
	public Response deleteDataflow(@PathParam("flowType") String flowType, @PathParam("flowId") String flowId) {
    	try {
        	FlowType type = FlowType.valueOf(flowType);
	    	switch (type) {
		    	case job:
		    		jobTransactionProvider.removeJob(flowId);
		    		break;
		    	case processflow:
		    		processFlowTransactionProvider.removeProcessFlowStatus(flowId);
		    		break;
		    	// Reached only by FlowType constants other than job and processflow.
		    	default:
		    		return Response.status(Status.NOT_IMPLEMENTED).entity("Unknown flow type " + flowType).build();
	    	}
	    	return Response.ok().build();
    	} catch (Exception e) {
    		log.error("Error delete history for df " + flowId, e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
    	}    	
    }

	/**
	 * The action is the raw request body, matched exactly against ActionType constant names, for
	 * example a body of "cancel". A body with other case or surrounding whitespace fails valueOf
	 * and yields 422 through the catch below, as does an unknown flowType raised inside the
	 * helpers.
	 */
	@POST @javax.ws.rs.Path("/{flowType}/{flowId}/{flowName}")
    public Response dataflowAction(@PathParam("flowType") String flowType, @PathParam("flowId") String flowId, @PathParam("flowName") String flowName, String action) {
    	try {
        	ActionType actionType = ActionType.valueOf(action);
	    	switch (actionType) {
		    	case pause:
		    		return pauseDataflow(flowType, flowId, flowName);
		    	case resume:
		    		return resumeDataflow(flowType, flowId, flowName);
		    	case cancel:
		    		return cancelDataflow(flowType, flowId, flowName);
		    	default:
		    		return Response.status(Status.NOT_IMPLEMENTED).entity("Action with name"+action+" not implemented").build();
	    	}
    	} catch (Exception e) {
    		log.error("Error perform action for df " + flowId, e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE);
    	}
    }

    /**
     * Only jobs can be paused, addressed by both id and name. Process flows get 501. This is where
     * flowType is first parsed for actions, so a bad value throws here and is handled by
     * dataflowAction.
     */
    private Response pauseDataflow(String flowType, String flowId, String flowName) {
    	FlowType type = FlowType.valueOf(flowType);
    	switch (type) {
	    	case job:
	    		jobRuntimePublisher.pauseJob(flowId, flowName);
	    		return Response.ok().build();
	    	case processflow:
	    		return Response.status(Status.NOT_IMPLEMENTED).entity("Pause not implemented for process flow").build();
	    	default:
	    		return Response.status(Status.NOT_IMPLEMENTED).entity("Unknown flow type " + flowType).build();
    	}
    }
    
    /**
     * Mirrors pauseDataflow: only jobs can be resumed, and process flows get 501.
     */
    private Response resumeDataflow(String flowType, String flowId, String flowName) {
    	FlowType type = FlowType.valueOf(flowType);
    	switch (type) {
	    	case job:
	    		jobRuntimePublisher.resumeJob(flowId, flowName);
	    		return Response.ok().build();
	    	case processflow:
	    		return Response.status(Status.NOT_IMPLEMENTED).entity("Resume not implemented for process flow").build();
	    	default:
	    		return Response.status(Status.NOT_IMPLEMENTED).entity("Unknown flow type " + flowType).build();
    	}
    }

    /**
     * Cancel covers both types. Jobs are cancelled by id and name through the job publisher, and
     * process flows are stopped by id alone.
     */
    private Response cancelDataflow(String flowType, String flowId, String flowName) {
    	FlowType type = FlowType.valueOf(flowType);
    	switch (type) {
	    	case job:
	    		jobRuntimePublisher.cancelJob(flowId, flowName);
	    		break;
	    	case processflow:
	    		processFlowRuntimePublisher.stopProcessFlow(flowId);
	    		break;
	    	default:
	    		return Response.status(Status.NOT_IMPLEMENTED).entity("Unknown flow type " + flowType).build();
    	}
    	return Response.ok().build();
    }

    /**
     * Builds the search query. If selectBuilderFactory has no builder for the field, or the
     * builder returns null, select stays null and the overload below returns an empty list.
     */
    private List<HistoryItem> listItems(String fieldName, String operator, UriInfo uriInfo, String orderBy, int skip, int limit, boolean ascending) throws HistoryTransactionException, SpectrumLocalizedException {
        Select select = null;
        SelectBuilder selectBuilder = selectBuilderFactory.find(fieldName);
        // Child executions are included only when searching jobs by type, or by id or name
        boolean includeChildExecutions = "type".equals(fieldName) && "job".equals(uriInfo.getQueryParameters().getFirst("from")) || "id".equals(fieldName) || "name".equals(fieldName);
        // Because && binds before ||, field "type" includes children only with from=job, while
        // "id" and "name" always include them. When children are excluded, the isNotNull clause is
        // replaced, not combined, by notExists on the parent link, so only top-level runs match.
        Clause clause = StatementBuilder.isNotNull("itemID");
        if (!includeChildExecutions)
            clause = StatementBuilder.notExists("parentExecutionHistoryItem");
        if (selectBuilder != null)
            select = selectBuilder.buildSelect(operator, uriInfo.getQueryParameters(), clause);
        // Paging and ordering apply only when a query exists; the skip and limit values are passed
        // through unchecked.
        if (select != null) {
            select.setSkipResults(skip);
            select.setMaxResults(limit);
            if (!orderBy.equals("undefined"))
                select.orderBy(orderBy, ascending);
        }
        return listItems(select, includeChildExecutions);
    }

    /**
     * Repeats the child-inclusion rule of listItems so the total matches what the listing can page
     * through. It applies no skip or limit, because the count covers all matches.
     */
    private Long countItems(String fieldName, String operator, UriInfo uriInfo) throws IOException, SpectrumLocalizedException, HistoryTransactionException {
        AggregateSelect aggregateSelect = null;
        SelectBuilder selectBuilder = selectBuilderFactory.find(fieldName);
        if (selectBuilder != null) {
            boolean includeChildExecutions = "type".equals(fieldName) && "job".equals(uriInfo.getQueryParameters().getFirst("from")) || "id".equals(fieldName) || "name".equals(fieldName);
            Clause clause = StatementBuilder.isNotNull("itemID");
            if (!includeChildExecutions)
                clause = StatementBuilder.notExists("parentExecutionHistoryItem");
            aggregateSelect = selectBuilder.buildAggregateSelect(operator, uriInfo.getQueryParameters(), clause);
            if (aggregateSelect != null) {
                // The count aggregate named "total" is what the provider evaluates in getTotal.
                aggregateSelect.count(COUNT);
            }
        }
        return countItems(aggregateSelect);
    }

    /**
     * Starts at 0, so a missing query yields 0 rather than null; otherwise it returns the
     * provider's total.
     */
    private Long countItems(AggregateSelect aggregateSelect) throws IOException, HistoryTransactionException {
        Long entries = 0L;

        if (aggregateSelect != null) {
            entries += historyTransactionProvider.getTotal(aggregateSelect);
        }

        return entries;
    }
    
    /**
     * A null query returns an immutable empty list without calling the provider.
     */
    private List<HistoryItem> listItems(Select select, boolean includeChildExecutions) throws HistoryTransactionException {
        if (select == null)
            return Collections.emptyList();
        List<HistoryItem> result = new ArrayList<>();
        List<ExecutionHistoryItem> items = historyTransactionProvider.listHistoryItems(select);
        for (ExecutionHistoryItem item : items) {
            HistoryItem historyItem = getHistoryItem(item);
            // When children are included, every row is kept; otherwise only rows without a parent
            // are. For example, with rows A (no parent) and B (parent A) and
            // includeChildExecutions false, only A is returned.
            if (item.getParentExecutionHistoryItem() == null && !includeChildExecutions)
                result.add(historyItem);
            else if (includeChildExecutions)
                result.add(historyItem);
        }
    	return result;    	
    }
    
    /**
     * Converts a provider record into the REST model, with one child per activity status. An
     * activity of type "Job" has its own history record loaded by activityStatusId and converted
     * recursively. So a process flow that runs a job embeds that job's full item and activities,
     * at the cost of one extra provider lookup per nested job.
     */
    private HistoryItem getHistoryItem(ExecutionHistoryItem item) throws HistoryTransactionException {
        List<HistoryItemChild> children = new ArrayList<>();
        for (ActivityStatus activityStatus : item.getActivitiesStatus()) {
            HistoryItemChild child = new HistoryItemChild(activityStatus.getLabel(),
                    activityStatus.getState(), activityStatus.getReturnCode(), activityStatus.getStarted(),
                    activityStatus.getFinished(), activityStatus.getComment());
            // The null check comes first because the activity type may be absent; the match
            // against "Job" is case-sensitive.
            if (activityStatus.getActivityType() != null && activityStatus.getActivityType().equals("Job")) {
                ExecutionHistoryItem jItem = historyTransactionProvider.getHistoryItem(activityStatus.getActivityStatusId());
                // A nested job whose history record is not found leaves the child without an item
                // instead of failing the whole conversion.
                if (jItem != null) {
                    HistoryItem jHistory = getHistoryItem(jItem);
                    child.setItem(jHistory);
                }
            }
            children.add(child);
        }
        // Type and status are mapped by constant name through valueOf, so a provider value with no
        // matching FlowType or FlowStatus constant throws IllegalArgumentException. Only the
        // number of reports is carried, not the reports themselves.
        HistoryItem historyItem = new HistoryItem(item.getId(), item.getItemID(), item
                .getName(), item.getUser().getName(), FlowType.valueOf(item.getType().getType().getValue()), item
                .getStarted(), item.getFinished(),
                FlowStatus.valueOf(item.getStatus().getState().getValue()), item
                .getRecordsProcessed(), item.getRecordsSucceeded(), item
                .getRecordsFailed(), item.getRecordsMalformed(), item
                .getComments(), item.getReports().size(), children
        );
        // Runs for every converted item, including each nested job item reached through the
        // recursion above.
        securableUtil.setPermissions(historyItem);
        return historyItem;    
    }
}
