/*
 * Exposes process flows over REST under /processflows: listing, deleting, exporting, importing,
 * submitting, exposing and unexposing them, and reading their version history, execution status
 * and snapshots. Most endpoints hand the work to injected managers and providers, then log any
 * failure and wrap it in a WebApplicationException that carries a server error with the message as
 * plain text. Import also keeps a folder item of type "ProcessFlow" keyed by the flow name, and
 * delete removes it. Every setter must run before requests are served, since each endpoint uses
 * its fields without a null check.
 */
package com.pb.spectrum.platform.server.config.rest.managers.processflow;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.folder.Folder;
import com.pb.spectrum.platform.server.config.core.folder.FolderConfigurationManager;
import com.pb.spectrum.platform.server.config.core.folder.FolderItem;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowDescriptor;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.versioning.VersionHistory;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.folder.FolderConfigurationUtils;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.processflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.transaction.api.history.ExecutionHistoryItem;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionException;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/processflows")
@Manager
public class ProcessFlowConfigurationJAXRSService {
	private static Logger log = LoggerFactory.getLogger(ProcessFlowConfigurationJAXRSService.class);
	/**
	 * Used together with the comment below only when a flow being exposed has no version history:
	 * the definition is committed once under this version so that there is a version to expose.
	 */
	private static final String PROCESS_FLOW_INIT_VERSION = "1.0.0";
	private static final String PROCESS_FLOW_INIT_COMMENT = "Auto-Generated on Expose";
    /**
     * Built here rather than injected; import uses it to split the folderPath query value and to
     * tell the root path apart.
     */
    private FolderConfigurationUtils folderConfigurationUtils = new FolderConfigurationUtils();
		
	/**
	 * These collaborators are filled only by the setters below and are shared by all requests to
	 * this instance.
	 */
	private ProcessFlowRuntimeProvider processFlowRuntimeProvider;
	private ProcessFlowTransactionProvider processFlowTransactionProvider;
	private ProcessFlowConfigurationManager processFlowConfigurationManager;
	private VersionConfigurationManager versionConfigurationManager;
	private EntityManager entityManager;
	private FolderConfigurationManager folderConfigurationManager;

	public void setFolderConfigurationManager(FolderConfigurationManager folderConfigurationManager) {
		this.folderConfigurationManager = folderConfigurationManager;
	}

	public void setVersionConfigurationManager(VersionConfigurationManager versionConfigurationManager) {
		this.versionConfigurationManager = versionConfigurationManager;
	}

	public void setProcessFlowRuntimeProvider(ProcessFlowRuntimeProvider runtimeProvider)
	{
		this.processFlowRuntimeProvider = runtimeProvider;
	}
	
	public void setProcessFlowTransactionProvider(ProcessFlowTransactionProvider provider)
	{
		this.processFlowTransactionProvider = provider;
	}
	
	public void setProcessFlowConfigurationManager(ProcessFlowConfigurationManager configManager)
	{
		this.processFlowConfigurationManager = configManager;
	}
	
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	/**
	 * Marks each descriptor as exposed or not, which costs one isProcessFlowExposed call per
	 * descriptor. A null list from the manager is returned unchanged.
	 */
	@GET
	@Path("/")
	@Produces({"application/json"})	
	public List<ProcessFlowDescriptor> listAllDescriptors() {				
		try {
			List<ProcessFlowDescriptor> pfDescriptors = processFlowConfigurationManager.listAllDescriptors();	
			if(pfDescriptors!=null){
				for(ProcessFlowDescriptor pfDes : pfDescriptors){
					// Sets the flag on the descriptor objects the manager returned, not on copies
					// made here.
					pfDes.setExposed(processFlowConfigurationManager.isProcessFlowExposed(pfDes.getName()));
				}
			}			
			return pfDescriptors;
		} catch (ProcessFlowConfigurationException e) {
			log.error("Error listAllDescriptors",e);
			throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
		}

	}

	/**
	 * Returns 404 when the flow is unknown, so nothing is deleted for a bad id. Because it catches
	 * Throwable, any other failure, errors included, becomes a 500 with the message.
	 */
	@DELETE
	@Path("/{processFlowId}")
	public Response deleteDefinition(@PathParam("processFlowId") String processFlowId) {
		try {
			if (!processFlowExists(processFlowId)) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			processFlowConfigurationManager.deleteDefinition(processFlowId);
			//remove from already existing flowitem from folder
			Folder folder = folderConfigurationManager.findFlowFolderByName(processFlowId, "ProcessFlow");
			if(folder!=null){
				folderConfigurationManager.deleteFolder(folder.getID());
			}
			return Response.ok().build();
		}catch (Throwable t) {
			log.error("Error deleteDefinition",t);
			throw new WebApplicationException(t, Response.serverError().entity(t.getMessage()).type("text/plain").build());
		}
	}
	/**
	 * A missing definition becomes an exception, so the client gets a 500 with a message instead
	 * of an empty body.
	 */
	@GET
	@Path("/{processFlowId}/export")
	public String exportProcessFlowByID(@PathParam("processFlowId") String processFlowId) {
		try {
			ProcessFlowVersionDefinition pf = getDefinition(processFlowId);
			if (pf == null) {
				throw new ProcessFlowConfigurationException("process flow " + processFlowId + " does not exist");
			}
			return exportProcessFlow(pf);
		} catch (ProcessFlowConfigurationException e) {
			log.error("Error exportProcessFlowByID",e);
			throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
		}
	}

	@GET
	@Path("/{processFlowId}/versions")
	@Produces({"application/json"})		
	public List<VersionHistory> getVersionHistory(@PathParam("processFlowId") String processFlowId) throws SpectrumException {
		try {
			return versionConfigurationManager.getVersionHistory(processFlowId, EntityType.ProcessFlow);
		} catch (SpectrumException e) {
			log.error("Error getVersionHistory",e);
			throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
		}
	}

	/***
	 * Import process flow from xml
	 * @param overwrite
	 * @param path
	 * @param create true to create the folder Structure
	 * @param processFlowXML
	 */
	@POST
	@Path("/import/{overwrite}")
	@Consumes({"application/xml"})		
	public Response importProcessFlow(@PathParam("overwrite") boolean overwrite,@QueryParam("folderPath") @DefaultValue("") String path,@QueryParam("create") boolean create,String processFlowXML) {
		try {

			// Parses the XML only to learn the flow name. Empty or unparsable XML raises a
			// WebApplicationException, which the first catch below passes on unchanged.
			String processFlowId = getProcessflowId(processFlowXML);
			//check if already existing flowitem
			FolderItem processflowFolder = (FolderItem)folderConfigurationManager.findFlowFolderByName(processFlowId, "ProcessFlow");
			String parentFolderId = null;
			// Read before importProcessFlow runs, since afterwards the flow always exists and the
			// response could no longer tell a new import from an overwrite.
			boolean isOverwritten = processFlowConfigurationManager.processFlowExists(processFlowId);
			
			// A folder is resolved only for a path with non-blank text that is not the root. For
			// an empty, blank or root path, parentFolderId stays null and the flow item is placed
			// with a null parent.
			if(!StringUtils.isEmpty(path) && !StringUtils.isEmpty(path.trim()) && ! folderConfigurationUtils.isRootFolderPath(path)){
				List<String> folderPathList = folderConfigurationUtils.parseFolderPath(path);
				//check if folder already existing
	    		Folder parentFolder = folderConfigurationManager.findFolderByPath(folderPathList);
	    		if (parentFolder == null ){
		    		// With create set, every missing folder on the path is added. Without it the
		    		// request ends in 404 before anything is imported.
		    		if(create){
		    			parentFolder = folderConfigurationManager.addFolders(folderPathList);
		    		}else{
		    			throw new WebApplicationException("Folder "+path+" does not exist", Response.status(Response.Status.NOT_FOUND).entity("Folder "+path+" does not exist").type("text/plain").build());
		    		}
	    		}
	    		parentFolderId = parentFolder.getID();
			}
			// Runs only after folder resolution succeeded, so a failed folder check leaves the
			// stored flows untouched.
			processFlowConfigurationManager.importProcessFlow(processFlowXML,overwrite);
			
			// A new item gets a random UUID as its ID and the flow name as both label and key.
			if(processflowFolder == null){
				processflowFolder = new FolderItem();
				processflowFolder.setDeleteable(true);
				processflowFolder.setEditable(true);
		        
				processflowFolder.setID(UUID.randomUUID().toString());
				processflowFolder.setLabel(processFlowId);
				processflowFolder.setType("ProcessFlow");
				processflowFolder.setKey(processFlowId);
		        
				folderConfigurationManager.addFolder(parentFolderId,processflowFolder);
			}else{
				//move folder to new parentFolderId if move or keep folder to same location
				if(!StringUtils.isEmpty(path) && !StringUtils.isEmpty(path.trim())){
					folderConfigurationManager.moveFolder(processflowFolder.getID(),parentFolderId);
				}
			}
			if(isOverwritten){
				return Response.ok().entity("Processflow imported and overwritten").build();
			}else
				return Response.ok().entity("Processflow imported").build();
		}catch (WebApplicationException e) {
			// Rethrown as is, so the 404 for a missing folder and the XML errors keep their own
			// response instead of being turned into a 500.
			log.error("Error import dataflow",e);
			throw e;
		}catch (Exception e) {
			log.error("Error importProcessFlow",e);
			throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
		}
	}

	@PUT
	@Path("/{processFlowId}/submit")
	public String submitProcessFlow(@PathParam("processFlowId") String processFlowId) {
		try {
			// Checks that the flow exists, then submits its definition to the runtime provider and
			// returns the id from the submit info.
			ProcessFlowVersionDefinition pf = getDefinition(processFlowId);
			if (pf == null) {
				throw new ProcessFlowConfigurationException("process flow " + processFlowId + " does not exist");
			}
			ProcessFlowVersionDefinition definition = getDefinition(processFlowId);
			ProcessFlowSubmitInfo processFlowSubmitInfo = processFlowRuntimeProvider.submitProcessFlowDefinition(definition);
			
			return processFlowSubmitInfo.getPflowId();
		} catch (ValidationException | ProcessFlowConfigurationException e) {
			log.error("Error submitProcessFlow",e);
			throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
		}
	}

	@GET
	@Path("/{processFlowId}/status/{startDate}/{endDate}")
	@Produces({"application/json"})	
	public List<ProcessFlowStatus> getExecutionState(@PathParam("processFlowId") String processFlowId,@PathParam("startDate") String startDate,@PathParam("endDate") String endDate) {
		try {
			// Both path segments are read as epoch milliseconds. A non-numeric value throws
			// NumberFormatException, which this method does not catch.
			Date startTime = new Date(Long.parseLong(startDate));
			Date endTime = new Date(Long.parseLong(endDate));
			return getProcessFlowStatus(processFlowId, startTime, endTime);
		} catch (ProcessFlowConfigurationException | ProcessFlowTransactionException e) {
			log.error("Error getExecutionState",e);
			throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
		}
	}

	@GET
	@Path("/{processFlowId}/snapshot")
	@Produces({"application/json"})
	public ProcessFlowVersionDefinition getProcessFlowSnapshot(@PathParam("processFlowId") String processFlowId) {
		try {
			// A flow with no snapshot gives a null result rather than an error. Otherwise the
			// stored bytes are parsed as a definition. Failures here are wrapped without a
			// plain-text message body.
			byte[] bytes = processFlowTransactionProvider.getSnapshot(processFlowId);
			if (bytes == null) {
				return null;
			} else {
				return processFlowConfigurationManager.parseDataflowXML(bytes);
			}

		} catch (ProcessFlowTransactionException | ProcessFlowConfigurationException e) {
			log.error("Error getProcessFlowSnapshot",e);
			throw new WebApplicationException(e);
		}
	}
	
	/**
	 * The request body is the wanted state. Exposing first validates the definition, and a failed
	 * validation surfaces as a 500 carrying the validation text through the Throwable catch.
	 */
	@PUT
	@Path("/{processFlowId}/exposed")
	public Response exposeProcessFlow(@PathParam("processFlowId") String processFlowId,boolean exposed) {
		try {
			if (exposed) {
				ProcessFlowVersionDefinition pfDef = processFlowConfigurationManager.getDefinition(processFlowId);
				ValidationResults validationResults = processFlowConfigurationManager.validateDefinition(pfDef);
				if (!validationResults.isSuccess()) {
					throw new SpectrumException(validationResults.toString());
				}
				// Check if version exist. otherwise create new version.
				List<VersionHistory> versionHistoryList = versionConfigurationManager.getVersionHistory(processFlowId,EntityType.ProcessFlow);
				if (versionHistoryList == null || versionHistoryList.isEmpty()) {
					versionConfigurationManager.commit(pfDef, PROCESS_FLOW_INIT_VERSION,  PROCESS_FLOW_INIT_COMMENT);
					versionHistoryList = versionConfigurationManager.getVersionHistory(processFlowId,EntityType.ProcessFlow);
					if(versionHistoryList.isEmpty()){
						throw new SpectrumException("Unable to create a new version of process flow");
					}
				}
				
				// Checked after the possible commit, so a first expose attempt on an already
				// exposed flow can still add the initial version before the 400 is returned.
				if(isProcessFlowExposed(processFlowId)){
					// process flow already exposed
					return Response.status(Response.Status.BAD_REQUEST).build();
				}
							
				// Expose latest version
				versionHistoryList.sort(VersionHistory.timestampComparator);
				String latestVersion = versionHistoryList.get(versionHistoryList.size() - 1).getVersionId();
				// Exposing takes a version id, while unexposing below takes the flow id.
				processFlowConfigurationManager.expose(latestVersion);
			} else {
				// Asking to unexpose a flow that is not exposed returns 400 and changes nothing.
				if(!isProcessFlowExposed(processFlowId)){
					// process flow not exposed
					return Response.status(Response.Status.BAD_REQUEST).build();
				}
				
				processFlowConfigurationManager.unexpose(processFlowId);
			}
			return Response.ok().build();
		} catch (Throwable t) {
			log.error("Error exposeProcessFlow",t);
			throw new WebApplicationException(t, Response.serverError().entity(t.getMessage()).type("text/plain").build());
		} 
	}

	private boolean processFlowExists(String processId) {
		return processFlowConfigurationManager.processFlowExists(processId);
	}

	private ProcessFlowVersionDefinition getDefinition(String processId) throws ProcessFlowConfigurationException {
		return processFlowConfigurationManager.getDefinition(processId);
	}	

	private String exportProcessFlow(ProcessFlowVersionDefinition processFlow) throws ProcessFlowConfigurationException {
		return processFlowConfigurationManager.exportProcessFlow(processFlow);
	}

	private List<ProcessFlowStatus> getProcessFlowStatus(String processFlowId, Date startTime, Date endTime)
			throws ProcessFlowTransactionException, ProcessFlowConfigurationException {
		
		StatementBuilder statementBuilder = entityManager.createStatementBuilder();
		// Selects execution history items of type "processflow" whose name equals the flow id and
		// whose start time lies in the range, both ends included. The upper bound is widened by
		// one second: endDate 1000 gives a bound of 2000 ms.
		Select select = statementBuilder.select(ExecutionHistoryItem.class).where(StatementBuilder.and(StatementBuilder.eq("type.type","processflow"), StatementBuilder.eq("name",processFlowId), StatementBuilder.gte("started",startTime), StatementBuilder.lte("started",addOneSecond(endTime))));	
		
		List<ProcessFlowStatus> statuses = processFlowTransactionProvider.listProcessFlowStatus(select);
		// The guard avoids building the string form of the whole list unless trace logging is on.
		if (log.isTraceEnabled()) {
			log.trace("listProcessFlowStatus result="+ArrayUtils.toString(statuses));
		}
		

		return statuses;
	}

    @GET
    @Path("/{processFlowId}/exposed")
	public boolean isProcessFlowExposed(@PathParam("processFlowId") String processFlowId) {
		try {
			return processFlowConfigurationManager.isProcessFlowExposed(processFlowId);
		} catch (Exception e) {
			log.error("Error isProcessFlowExposed",e);
			throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
		}
	}
    
    private Date addOneSecond(Date date) {
    	// Calendar applies the one second in the default time zone and returns a new Date; for
    	// example 10:00:00.500 becomes 10:00:01.500, and the argument itself is left unchanged.
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(date);
    	calendar.add(Calendar.SECOND, 1);
    	return calendar.getTime();
    }

    private String getProcessflowId(String processflowXml ){
    	try {
	    	// Catches null as well as "", before any parsing is attempted.
	    	if(StringUtils.isEmpty(processflowXml)){
	    		throw new WebApplicationException("Empty dataflow definition xml.");
	    	}
	    	// Encodes the XML as UTF-8 bytes, since the parser takes bytes, and returns the name
	    	// from the parsed definition as the flow id.
	    	byte[] processFlowXmlBytes = processflowXml.getBytes(StandardCharsets.UTF_8);
	    	ProcessFlowVersionDefinition processflowDefintion = processFlowConfigurationManager.parseDataflowXML(processFlowXmlBytes);
	    	return processflowDefintion.getName();
    	} catch (ProcessFlowConfigurationException e) {
    		throw new WebApplicationException("Invalid dataflow definition xml -- "+e.getMessage());
    	}
    }
}
