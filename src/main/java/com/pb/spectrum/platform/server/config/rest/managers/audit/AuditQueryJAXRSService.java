/*
 * Exposes the audit log as JSON and file-download endpoints under /auditlog. Each endpoint
 * requires the caller's default READ permission on the Platform.AuditLog ACL type. It turns its
 * time range and filter query lists into FilterParameters, adds SearchParameters and
 * OrderParameters where its path and query values call for them, and passes them to
 * AuditQuerySearch for counts and entries or to AuditManagement for report files. start() must run
 * after the setters, because it registers the ACL type and teaches the shared ObjectMapper how to
 * write LogEntry. Any failure is logged and rethrown as a WebApplicationException.
 */
package com.pb.spectrum.platform.server.config.rest.managers.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.audit.query.SearchParameters;
import com.pb.spectrum.platform.server.common.audit.core.marshal.LogEntryMixin;
import com.pb.spectrum.platform.server.common.audit.core.persist.AuditManagement;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;

@Manager
@Path("/auditlog")
public class AuditQueryJAXRSService {
    /**
     * This ACL type name is used both when registering in start() and inside every PreAuthorize
     * expression, so changing it here moves all the checks together.
     */
    public static final String AUDIT_ACL_TYPE = "Platform.AuditLog";
    private static final Logger log = LoggerFactory.getLogger(AuditQueryJAXRSService.class);
    /**
     * These collaborators are set through the setters below. auditQuerySearch serves every count
     * and listing, auditManagement writes the report files, and aclConfigurationManager and
     * objectMapper are used only by start().
     */
    private AuditQuerySearch auditQuerySearch;
    private AuditManagement auditManagement;
    private AclConfigurationManager aclConfigurationManager;
    private ObjectMapper objectMapper;

    public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch) {
        this.auditQuerySearch = auditQuerySearch;
    }

    public void setAuditManagement(AuditManagement auditManagement) {
        this.auditManagement = auditManagement;
    }


    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        this.aclConfigurationManager = mgr;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Registers the audit ACL type and adds LogEntryMixin for LogEntry on the injected
     * ObjectMapper. Both matching setters must be called first, or this throws
     * NullPointerException.
     */
    public void start() {
        aclConfigurationManager.registerType(AUDIT_ACL_TYPE, 3, true);
        objectMapper.addMixIn(LogEntry.class, LogEntryMixin.class);
    }

    /**
     * Counts the entries that match the filter alone. All three count endpoints build the same
     * FilterParameters from startTime, endTime and the filterBy, filterByWild and
     * filterByAdditional lists; a list parameter that is absent from the request arrives as an
     * empty list.
     */
    @GET
    @Path("/entries/count")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public long getEntriesCount(@QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime,
                                @QueryParam("filterBy") List<String> filterBy, @QueryParam("filterByWild") List<String> filterByWild,
                                @QueryParam("filterByAdditional") List<String> filterByAdditional) {
        long count = 0;
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            count = auditQuerySearch.count(filter);
        } catch (Exception e) {
            // Any exception is logged and wrapped here, including one thrown while building the
            // filter. A WebApplicationException built from a cause answers with status 500.
            log.error("Error get entries count", e);
            throw new WebApplicationException(e);
        }
        return count;
    }

    /**
     * Counts the entries whose field name holds the given value, within the filter.
     */
    @GET
    @Path("/entries/count/{name}/{value}")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public long getEntriesCount(@PathParam("name") String name, @PathParam("value") String value, @QueryParam("startTime") String startTime,
                                @QueryParam("endTime") String endTime, @QueryParam("filterBy") List<String> filterBy, @QueryParam("filterByWild") List<String> filterByWild,
                                @QueryParam("filterByAdditional") List<String> filterByAdditional) {
        long count = 0;
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            // The two-argument SearchParameters carries a field and a value to match. The
            // one-argument form used by the distinct endpoints carries only the field.
            SearchParameters search = new SearchParameters(name, value);
            count = auditQuerySearch.count(search, filter);
        } catch (Exception e) {
            log.error("Error get entries count", e);
            throw new WebApplicationException(e);
        }
        return count;
    }

    /**
     * Counts the distinct values of field name among the filtered entries, not the entries
     * themselves. A request with a second path segment goes to the name/value variant instead.
     */
    @GET
    @Path("/entries/count/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public long getEntriesCount(@PathParam("name") String name, @QueryParam("startTime") String startTime,
                                @QueryParam("endTime") String endTime, @QueryParam("filterBy") List<String> filterBy,
                                @QueryParam("filterByWild") List<String> filterByWild, @QueryParam("filterByAdditional") List<String> filterByAdditional) {
        long count = 0;
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            SearchParameters search = new SearchParameters(name);
            count = auditQuerySearch.countDistinct(search, filter);
        } catch (Exception e) {
            log.error("Error get entries count", e);
            throw new WebApplicationException(e);
        }
        return count;
    }

    /**
     * Returns up to limit entries after skipping skip, sorted by orderBy and always ascending,
     * with no time range or field filter.
     */
    @GET
    @Path("/entries/get/{orderBy}/{limit}/{skip}")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public List<LogEntry> getTopList(@PathParam("orderBy") String orderBy, @PathParam("limit") int limit, @PathParam("skip") int skip) {
        // The search result replaces this empty list. On error the method throws, so callers never
        // receive the placeholder.
        List<LogEntry> result = new ArrayList<LogEntry>();
        try {
            OrderParameters order = new OrderParameters(orderBy, true);
            result = auditQuerySearch.select(limit, skip, order);
        } catch (Exception e) {
            log.error("Error get entries order by", e);
            throw new WebApplicationException(e);
        }
        return result;
    }

    /**
     * Returns every filtered entry in one response, with no paging. Entries are sorted by orderBy
     * (default timestamp), ascending unless ascending=false is sent.
     */
    @GET
    @Path("/entries/all")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public List<LogEntry> getAllEntries(@QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime,
                                        @QueryParam("filterBy") List<String> filterBy, @QueryParam("filterByWild") List<String> filterByWild,
                                        @QueryParam("filterByAdditional") List<String> filterByAdditional, @DefaultValue("timestamp") @QueryParam("orderBy") String orderBy,
                                        @DefaultValue("true") @QueryParam("ascending") boolean ascending) {
        List<LogEntry> result = new ArrayList<LogEntry>();
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            OrderParameters order = new OrderParameters(orderBy, ascending);
            result = auditQuerySearch.select(filter, order);
        } catch (Exception e) {
            log.error("Error get all entries", e);
            throw new WebApplicationException(e);
        }
        return result;
    }

    /**
     * Works like the plain listing but keeps only the entries whose field name equals value.
     */
    @GET
    @Path("/entries/all/{name}/{value}")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public List<LogEntry> getAllEntries(@PathParam("name") String name, @PathParam("value") String value,
                                        @QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime,
                                        @QueryParam("filterBy") List<String> filterBy, @QueryParam("filterByWild") List<String> filterByWild,
                                        @QueryParam("filterByAdditional") List<String> filterByAdditional, @DefaultValue("timestamp") @QueryParam("orderBy") String orderBy,
                                        @DefaultValue("true") @QueryParam("ascending") boolean ascending) {
        List<LogEntry> result = new ArrayList<LogEntry>();
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            SearchParameters search = new SearchParameters(name, value);
            OrderParameters order = new OrderParameters(orderBy, ascending);
            result = auditQuerySearch.select(search, filter, order);
        } catch (Exception e) {
            log.error("Error all entries", e);
            throw new WebApplicationException(e);
        }
        return result;
    }

    /**
     * Returns the distinct values of field name as strings rather than as entries. Its response
     * shape therefore differs from the name/value variant on the neighbouring path.
     */
    @GET
    @Path("/entries/all/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public List<String> getAllEntries(@PathParam("name") String name, @QueryParam("startTime") String startTime,
                                      @QueryParam("endTime") String endTime, @QueryParam("filterBy") List<String> filterBy,
                                      @QueryParam("filterByWild") List<String> filterByWild, @QueryParam("filterByAdditional") List<String> filterByAdditional) {
        List<String> result = new ArrayList<String>();
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            SearchParameters search = new SearchParameters(name);
            result = auditQuerySearch.selectDistinct(search, filter);
        } catch (Exception e) {
            log.error("Error all entries", e);
            throw new WebApplicationException(e);
        }
        return result;
    }

    /**
     * Maps each distinct value of field name to the number of filtered entries that hold it.
     */
    @GET
    @Path("/entries/allwithcount/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public Map<String, Integer> getAllWithCounts(@PathParam("name") String name, @QueryParam("startTime") String startTime,
                                                 @QueryParam("endTime") String endTime, @QueryParam("filterBy") List<String> filterBy,
                                                 @QueryParam("filterByWild") List<String> filterByWild, @QueryParam("filterByAdditional") List<String> filterByAdditional) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            SearchParameters search = new SearchParameters(name);
            result = auditQuerySearch.selectDistinctWithCounts(search, filter);
        } catch (Exception e) {
            log.error("Error get entries all with count by name", e);
            throw new WebApplicationException(e);
        }
        return result;
    }

    /**
     * Returns a map from each field to the counts of its distinct values; selectDistinctWithCounts
     * decides which fields are included.
     */
    @GET
    @Path("/entries/allwithcount")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public Map<String, Map<String, Integer>> getAllWithCounts(@QueryParam("startTime") String startTime,
                                                              @QueryParam("endTime") String endTime, @QueryParam("filterBy") List<String> filterBy,
                                                              @QueryParam("filterByWild") List<String> filterByWild, @QueryParam("filterByAdditional") List<String> filterByAdditional) {
        Map<String, Map<String, Integer>> result = new HashMap<String, Map<String, Integer>>();
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            result = auditQuerySearch.selectDistinctWithCounts(filter);
        } catch (Exception e) {
            log.error("Error get entries all with count", e);
            throw new WebApplicationException(e);
        }
        return result;
    }

    /**
     * Returns one page of filtered, ordered entries. page and pageLength are primitive ints, so an
     * absent parameter arrives as 0, and the select call decides what 0 means.
     */
    @GET
    @Path("/entries/page")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public List<LogEntry> getEntries(@QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime,
                                     @QueryParam("filterBy") List<String> filterBy, @QueryParam("filterByWild") List<String> filterByWild,
                                     @QueryParam("filterByAdditional") List<String> filterByAdditional, @QueryParam("page") int page,
                                     @QueryParam("pageLength") int pageLength, @DefaultValue("timestamp") @QueryParam("orderBy") String orderBy, @DefaultValue("true") @QueryParam("ascending") boolean ascending) {
        List<LogEntry> result = new ArrayList<LogEntry>();
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            OrderParameters order = new OrderParameters(orderBy, ascending);
            // /entries/count with the same filter parameters gives the matching total, which a
            // client can use to size its pages.
            result = auditQuerySearch.select(filter, page, pageLength, order);
        } catch (Exception e) {
            log.error("Error get entries page", e);
            throw new WebApplicationException(e);
        }
        return result;
    }

    /**
     * Works like the paged listing but keeps only the entries whose field name equals value.
     */
    @GET
    @Path("/entries/page/{name}/{value}")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public List<LogEntry> getEntries(@PathParam("name") String name, @PathParam("value") String value,
                                     @QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime,
                                     @QueryParam("filterBy") List<String> filterBy, @QueryParam("filterByWild") List<String> filterByWild,
                                     @QueryParam("filterByAdditional") List<String> filterByAdditional, @QueryParam("page") int page,
                                     @QueryParam("pageLength") int pageLength, @DefaultValue("timestamp") @QueryParam("orderBy") String orderBy, @DefaultValue("true") @QueryParam("ascending") boolean ascending) {
        List<LogEntry> result = new ArrayList<>();
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            SearchParameters search = new SearchParameters(name, value);
            OrderParameters order = new OrderParameters(orderBy, ascending);
            // Here the paging arguments follow search and filter. /entries/count/{name}/{value}
            // with the same parameters gives the total for these pages.
            result = auditQuerySearch.select(search, filter, page, pageLength, order);
        } catch (Exception e) {
            log.error("Error get entries", e);
            throw new WebApplicationException(e);
        }
        return result;
    }

    /**
     * Has AuditManagement build a zipped CSV report for the filtered, ordered entries and streams
     * that file back as an attachment.
     */
    @GET
    @Path("/report/zip")
    @Produces("application/zip")
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public Response getReportZipCsv(@QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime,
                                    @QueryParam("filterBy") List<String> filterBy, @QueryParam("filterByWild") List<String> filterByWild,
                                    @QueryParam("filterByAdditional") List<String> filterByAdditional, @DefaultValue("timestamp") @QueryParam("orderBy") String orderBy,
                                    @DefaultValue("true") @QueryParam("ascending") boolean ascending) {
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            OrderParameters order = new OrderParameters(orderBy, ascending);
            File zipFile = auditManagement.createReportZipCsv(filter, order);
            // The file is opened here and handed to the response unread. A missing or unreadable
            // file throws FileNotFoundException, which the catch below turns into an error
            // response.
            Response.ResponseBuilder responseBuilder = Response.ok(new BufferedInputStream(new FileInputStream(zipFile)));
            responseBuilder.header("Content-Disposition", "attachment; filename=\"" + zipFile.getName() + "\"");
            // Access-Control-Expose-Headers lets browser scripts on other origins read
            // ReportFile-Name, which repeats the file name outside Content-Disposition.
            responseBuilder.header("Access-Control-Expose-Headers", "ReportFile-Name");
            responseBuilder.header("ReportFile-Name", zipFile.getName());
            return responseBuilder.build();
        } catch (Exception e) {
            log.error("Error get zip report", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Follows the same flow as the zip report, but serves the plain CSV file from createReportCsv,
     * declared as application/text.
     */
    @GET
    @Path("/report/csv")
    @Produces("application/text")
    @PreAuthorize("hasDefaultPermission('" + AUDIT_ACL_TYPE + "', 'READ')")
    public Response getReportCsv(@QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime,
                                 @QueryParam("filterBy") List<String> filterBy, @QueryParam("filterByWild") List<String> filterByWild,
                                 @QueryParam("filterByAdditional") List<String> filterByAdditional, @DefaultValue("timestamp") @QueryParam("orderBy") String orderBy,
                                 @DefaultValue("true") @QueryParam("ascending") boolean ascending) {
        try {
            FilterParameters filter = FilterParameters.fieldsFilterWildWithAdditional(startTime, endTime, filterBy, filterByWild, filterByAdditional);
            OrderParameters order = new OrderParameters(orderBy, ascending);
            File zipFile = auditManagement.createReportCsv(filter, order);
            // These headers match the zip endpoint, so clients read the file name the same way
            // from either report.
            Response.ResponseBuilder responseBuilder = Response.ok(new BufferedInputStream(new FileInputStream(zipFile)));
            responseBuilder.header("Content-Disposition", "attachment; filename=\"" + zipFile.getName() + "\"");
            responseBuilder.header("Access-Control-Expose-Headers", "ReportFile-Name");
            responseBuilder.header("ReportFile-Name", zipFile.getName());
            return responseBuilder.build();
        } catch (Exception e) {
            log.error("Error get cvs report", e);
            throw new WebApplicationException(e);
        }
    }

}
