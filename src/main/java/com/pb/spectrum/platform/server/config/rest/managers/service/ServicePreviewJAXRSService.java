/*
 * Exposes two POST endpoints for previewing a service. One runs the service in preview mode on
 * JSON input and returns its output records. The other parses an uploaded CSV file into input
 * records that the first can take. Failures become web exceptions carrying a message key and an
 * HTTP status, with service errors and configuration faults reported as unprocessable entities.
 * The executor is injected by setter and is needed by both endpoints, since the file parser also
 * uses it to check the CSV header against the service's input names.
 */
package com.pb.spectrum.platform.server.config.rest.managers.service;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.g1.dcg.component.ConfigurationException;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.security.access.AccessDeniedException;

import static com.pb.spectrum.platform.server.config.rest.managers.service.history.ServiceTransactionJAXRSService.STATUS_ENTITY_UNPROCESSABLE;

@Manager
@Path("/servicepreview")
public class ServicePreviewJAXRSService {
	
	private ServiceExecutor serviceExecutor;
	
	public ServicePreviewJAXRSService() { }

	public void setServiceExecutor(ServiceExecutor executor) {		
		this.serviceExecutor = executor;		
	}
	
	@POST
	@Path("/{serviceName}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ "application/json" })  
	public List<Map<String,Object>> executeService(@PathParam("serviceName") String serviceName , ProductServiceExecutionData data ) {
		// Exceptions are mapped in order: access denial to 401, already-mapped web exceptions
		// rethrown unchanged, then any other throwable by its root cause.
		try {
			RestfulServiceData previewData = serviceExecutor.executeService(serviceName, data, true);
			// A non-empty error text counts as failure even if output records were returned.
			if(previewData.getError() != null && previewData.getError().length() > 0) {
				throw new SpectrumWebApplicationException(previewData.getError(), "pb.services.preview.other.error", STATUS_ENTITY_UNPROCESSABLE);
			}
			return previewData.getDataMaps(); 
		}
		catch(AccessDeniedException e){
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.auth.accessDenied",Status.UNAUTHORIZED.getStatusCode());
		}
		catch(SpectrumWebApplicationException e) {
		    throw e;
		}
		catch(Throwable e) {
		    // getRootCause returns null when the throwable has no cause, and only then is the
		    // whole exception wrapped generically.
		    Throwable cause = ExceptionUtils.getRootCause(e);
		    if(cause != null && cause instanceof ConfigurationException) {
                throw new SpectrumWebApplicationException(cause.getMessage(), "pb.services.preview.config.error", STATUS_ENTITY_UNPROCESSABLE);
		    }
		    if(cause != null) {
                throw new SpectrumWebApplicationException(cause.getMessage(), "pb.services.preview.other.error", STATUS_ENTITY_UNPROCESSABLE);
		    }
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
	}

	/**
	 * Reads the stream as CSV with its first row as header and returns up to maxLinesNumber
	 * records as input data; a type other than csv returns OK with no input data set. A header
	 * mismatch takes precedence over malformed records when the response status is chosen.
	 */
	@POST
    @Path("/parse/file")
	@Consumes("application/octet-stream")
    @Produces(MediaType.APPLICATION_JSON)
	public Response parseFile(@DefaultValue("csv") @QueryParam("type") String type, @DefaultValue(",") @QueryParam("delimiter") String delimiter, @DefaultValue("5") @QueryParam("maxLinesNumber") Integer maxLinesNumber, @DefaultValue("") @QueryParam("serviceName") String serviceName, InputStream attachmentInputStream) {

		ProductServiceExecutionData data = new ProductServiceExecutionData();
		int numberOfMalformedRecords = 0;
		boolean headerMisMatch = false; 
		try {
			if ("csv".equals(type)) {
				Reader in = new InputStreamReader(attachmentInputStream);
			    // Only the first character of the delimiter is used; an empty delimiter throws and
			    // is reported as a generic error. The empty header array tells the parser to take
			    // column names from the first record.
			    CSVFormat format = CSVFormat.DEFAULT
			    		.withDelimiter(delimiter.charAt(0))
			    		.withHeader(new String[]{});
			    List<CSVRecord> records = null;
			    Map<String,Integer> headerMap = null;
				try (CSVParser parser = new CSVParser(in, format)) {
					records = parser.getRecords();
					headerMap = parser.getHeaderMap();
				}
				// check for the header values match
				if (serviceName != null && serviceName.length() > 0) {
					List<String> inputFieldNames = serviceExecutor.getServiceInputNames(serviceName);
					if (inputFieldNames.size() > 0) {
						// At least one header value should match
						headerMisMatch = true;
					}
					
					for (String inputFieldName : inputFieldNames) {
						if (headerMap.containsKey(inputFieldName)) {	
							headerMisMatch = false;
							break;
						}
					}
				}
				
				List<Map<String, Object>> inputs = new ArrayList<Map<String, Object>>();
				int count = 0;
				for (CSVRecord record : records) {
					try{
						Map<String, Object> inputRecord = new HashMap<String, Object>();
						for (String header: headerMap.keySet()){
							inputRecord.put(header, record.get(header));					
						}
						inputs.add(inputRecord);
						count++;
						// The limit counts only well-formed records, so with the default 5 and the
						// second row malformed, rows 1, 3, 4, 5 and 6 are returned.
						if (count >= maxLinesNumber) {
							break;
						}
					} catch (IllegalArgumentException e) {
						numberOfMalformedRecords++;
					}
					
				}
				data.setInputData(inputs);
			}
		}
        catch(AccessDeniedException e){
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.auth.accessDenied",Status.UNAUTHORIZED.getStatusCode());
		}
		catch(Throwable e) {
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
		// When header value's are not match.
		if (headerMisMatch) {
			ImportResults result = new ImportResults(data, numberOfMalformedRecords, headerMisMatch);
			return Response.status(STATUS_ENTITY_UNPROCESSABLE).entity(result).build();
		} 
		if (numberOfMalformedRecords > 0) {
			ImportResults result = new ImportResults(data, numberOfMalformedRecords, headerMisMatch);
			return Response.status(Status.BAD_REQUEST).entity(result).build();
		}
		return Response.status(Status.OK).entity(data).build();
	}
	
	/**
	 * Field visibility ANY lets the JSON serializer write these package-private fields without
	 * getters.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
	class ImportResults {
		ProductServiceExecutionData data;
		Integer numberOfMalformedRecords;
		Boolean headerMisMatch;
		
		public ImportResults() {}
		public ImportResults(ProductServiceExecutionData data, Integer numberOfMalformedRecords, Boolean headerMisMatch) {
			super();
			this.data = data;
			this.numberOfMalformedRecords = numberOfMalformedRecords;
			this.headerMisMatch = headerMisMatch;
		}

	}
}
