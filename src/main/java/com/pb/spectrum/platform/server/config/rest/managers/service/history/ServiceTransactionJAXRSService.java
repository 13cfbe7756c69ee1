/*
 * Serves the service-history REST endpoints: two JSON listings and a spreadsheet download over a
 * date range, a combined on/off switch, and deletion of stored history by key. The three query
 * endpoints pass operator, from and to through getQueryParameters, which turns them into a from/to
 * Date pair, and then give that pair to the injected transaction provider. The three collaborators
 * arrive through setters and must be set before any endpoint that uses them runs. Each caught
 * failure is logged and rethrown as a SpectrumWebApplicationException with HTTP status 422 and the
 * exception message under the "error" key.
 */
package com.pb.spectrum.platform.server.config.rest.managers.service.history;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.core.monitors.MonitorConfigurationManager;
import com.pb.spectrum.platform.server.config.core.service.ServiceLoggingConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.ParameterMapFactory;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.service.history.export.ServiceHistoryExporter;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistory;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummary;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceHistorySummaryKey;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceLoggingTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceTransactionException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * REST interface for managing service logging transactions
 */
@Path("/servicehistory")
@Manager
public class ServiceTransactionJAXRSService {

    private static final Logger log = LoggerFactory.getLogger(ServiceTransactionJAXRSService.class);

    /**
     * Status sent for every handled failure in this class, whether a date could not be parsed or
     * the provider failed.
     */
    final static public int STATUS_ENTITY_UNPROCESSABLE = 422;
    /**
     * Key under which the exception message is placed in the localized error's parameter map.
     */
    public final static String ERROR = "error";

    /**
     * Request-monitor switch; getEnabled and setEnabled always pair it with the service logging
     * configuration below.
     */
    private MonitorConfigurationManager monitorConfigurationManager;
    private ServiceLoggingConfigurationManager serviceLoggingConfigurationManager;
    /**
     * Source of all history rows and summaries, and the target of deletes.
     */
    private ServiceLoggingTransactionProvider serviceLoggingTransactionProvider;

    public void setMonitorConfigurationManager(MonitorConfigurationManager configManager) {
        this.monitorConfigurationManager = configManager;
    }

    public void setServiceLoggingConfigurationManager(ServiceLoggingConfigurationManager configManager) {
        this.serviceLoggingConfigurationManager = configManager;
    }

    public void setServiceLoggingTransactionProvider(
            ServiceLoggingTransactionProvider serviceLoggingTransactionProvider) {
        this.serviceLoggingTransactionProvider = serviceLoggingTransactionProvider;
    }

    /**
     * Returns the detailed history rows for the range given by operator, from and to; a missing
     * operator or an unparsable date ends as a 422 response.
     */
    @GET
    @Path("/")
    @Produces({APPLICATION_JSON})
    @PreAuthorize("hasPermission('servicelogging', 'Platform.System Service Logging Configuration', 'READ')")
    public List<ServiceHistory> list(@QueryParam("operator") String operator,
                                     @QueryParam("from") String from,
                                     @QueryParam("to") String to){

        try {
            final QueryParameters params = getQueryParameters(operator, from, to);
            // Only the derived dates reach the provider; the operator itself is not passed on.
            return serviceLoggingTransactionProvider.listServiceHistory(params.from, params.to);
        }catch(ServiceTransactionException e){
            log.error("Error list", e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE );
        }
    }

    /**
     * Uses the same range handling as list, but returns the per-day summaries that also fill the
     * first sheet of the export.
     */
    @GET
    @Path("/summary")
    @Produces({APPLICATION_JSON})
    @PreAuthorize("hasPermission('servicelogging', 'Platform.System Service Logging Configuration', 'READ')")
    public List<ServiceHistorySummary> listSummary(@QueryParam("operator") String operator,
                                                   @QueryParam("from") String from,
                                                   @QueryParam("to") String to){
        try {
            final QueryParameters params = getQueryParameters(operator, from, to);
            return serviceLoggingTransactionProvider.listServiceHistorySummary(params.from, params.to);
        }catch(ServiceTransactionException e){
            log.error("Error listSummary", e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE );
        }
    }

    /**
     * Builds an .xlsx report from both the summaries and the detailed rows for the range, and
     * sends it as an attachment.
     */
    @GET
    @Path("/export")
    @PreAuthorize("hasPermission('servicelogging', 'Platform.System Service Logging Configuration', 'READ')")
    public Response exportReport(@QueryParam("operator") String operator,
                                 @QueryParam("from") String from,
                                 @QueryParam("to") String to){
        try {
            final QueryParameters params = getQueryParameters(operator, from, to);
            List<ServiceHistorySummary> serviceHistorySummaries = serviceLoggingTransactionProvider.listServiceHistorySummary(params.from, params.to);
            List<ServiceHistory> serviceHistories = serviceLoggingTransactionProvider.listServiceHistory(params.from, params.to);
            // With no summaries the response is an empty 200, so no file is produced even if
            // detailed rows exist.
            if(serviceHistorySummaries.size() == 0) {
                return Response.ok().build();
            }

            // A new exporter is made for each request, so its SimpleDateFormat field is never
            // shared between requests.
            ServiceHistoryExporter exporter = new ServiceHistoryExporter();
            File xlsFile = exporter.createReportXLS(serviceHistorySummaries, serviceHistories);

            // The body is read from the generated file as the response is written.
            Response.ResponseBuilder responseBuilder = Response.ok(new BufferedInputStream(new FileInputStream(xlsFile)), MediaType.APPLICATION_OCTET_STREAM);
            responseBuilder.header("Content-Disposition", "attachment; filename=\"" + xlsFile.getName() + "\"");
            // Scripts can read a cross-origin response header only when it is listed here, so this
            // exposes the ReportFile-Name header set on the next line.
            responseBuilder.header("Access-Control-Expose-Headers", "ReportFile-Name");
            responseBuilder.header("ReportFile-Name", xlsFile.getName());
            return responseBuilder.build();
        }catch(ServiceTransactionException | IOException e){
            log.error("Error exportReport", e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE );
        }
    }

    /**
     * True only when both the ServiceRequest monitor and service logging are on.
     */
    @GET
    @Path("/enabled")
    @Produces({APPLICATION_JSON})
    @PreAuthorize("hasPermission('servicelogging', 'Platform.System Service Logging Configuration', 'READ')")
    public boolean getEnabled(){
        return monitorConfigurationManager.isEnabled(MonitorType.ServiceRequest) && serviceLoggingConfigurationManager.isEnabled();
    }

    @POST
    @Path("/enabled")
    @Consumes({APPLICATION_JSON})
    @PreAuthorize("hasPermission('servicelogging', 'Platform.System Service Logging Configuration', 'WRITE')")
    public void setEnabled(boolean isEnabled){
        // Both switches get the same value so that getEnabled reads it back; the monitor is set
        // first.
        monitorConfigurationManager.setEnabled(MonitorType.ServiceRequest, isEnabled);
        serviceLoggingConfigurationManager.setEnabled(isEnabled);
    }

    /**
     * Carries the derived range from getQueryParameters to the provider calls.
     */
    private class QueryParameters{
        public Date from = null;
        public Date to = null;
    }

    /**
     * Removes stored history selected by the key in the JSON body; this needs DELETE permission
     * rather than READ.
     */
    @DELETE
    @Path("/delete")
    @Consumes({APPLICATION_JSON})
    @PreAuthorize("hasPermission('servicelogging', 'Platform.System Service Logging Configuration', 'DELETE')")
    public void deleteSummary(ServiceHistorySummaryKey key){
        // Any Exception from the provider, not only ServiceTransactionException, becomes a 422.
        try{
            serviceLoggingTransactionProvider.clear(key);
        }catch(Exception e){
            log.error("Error deleteSummary", e);
            Map<String, Object> params = ParameterMapFactory.create(new ParameterMapFactory.Parameter(ERROR, e.getMessage()));
            LocalizedErrorInfo error = new LocalizedErrorInfo(e.getMessage(), "pb.auth.unexpectedError", params);
            throw new SpectrumWebApplicationException(e, error, STATUS_ENTITY_UNPROCESSABLE );
        }
    }

    /**
     * Maps the operator onto a from/to pair of yyyy-MM-dd dates; for example onOrBefore with from
     * set to a day D gives from = the epoch start and to = midnight of D.
     */
    private QueryParameters getQueryParameters(String operator,
                                               String from,
                                               String to) throws ServiceTransactionException {
        try{
            final String DATE_FORMAT = "yyyy-MM-dd";
            // Created per call rather than kept as a field, as SimpleDateFormat instances are not
            // thread-safe.
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            QueryParameters params = new QueryParameters();
            // A missing operator is raised as a ParseException so it takes the same path as a bad
            // date and leaves as a ServiceTransactionException.
            if(operator == null){
                throw new ParseException("operator", 0);
            }
            // An operator outside the four cases matches nothing, so both dates stay null and are
            // passed on as null.
            switch(operator){
                case "on":
                    // A parsed date is midnight at the start of that day in the default time zone,
                    // so from and to are the same instant; how that spans the day is up to the
                    // provider.
                    params.from = dateFormat.parse(from);
                    params.to = params.from;
                    break;
                case "onOrBefore":
                    // Date(0) is the epoch start, used as the lower bound for on-or-before.
                    params.from = new Date(0);
                    params.to = dateFormat.parse(from);
                    break;
                case "onOrAfter":
                    params.from = dateFormat.parse(from);
                    // No upper bound is set for on-or-after.
                    params.to = null;
                    break;
                case "between":
                    params.from = dateFormat.parse(from);
                    // Only between reads the to parameter; the other operators ignore it.
                    if(to == null){
                        throw new ParseException("to", 0);
                    }
                    params.to = dateFormat.parse(to);
                    break;
            }
            return params;
        }catch(ParseException e){
            // All parse failures, including a missing operator or to, are wrapped so callers
            // handle only ServiceTransactionException.
            throw new ServiceTransactionException(e);
        }
    }

}
