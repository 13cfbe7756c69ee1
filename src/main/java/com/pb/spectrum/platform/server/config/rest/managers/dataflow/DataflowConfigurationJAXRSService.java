/*
 * Serves REST endpoints under /dataflows to import, export, list, delete and expose dataflows, and
 * to report their exposure and source or sink stages. It delegates to dataflow, folder, version
 * and exposure managers that are injected through setters and must all be set before requests
 * arrive. Import is the longest path: it parses the XML for the name, resolves or creates a parent
 * folder, imports the flow, and then creates or moves the flow's folder item, which is looked up
 * by name and the type "Dataflow". Failures are logged and turned into WebApplicationException,
 * and existing ones are rethrown so that their status is kept.
 */
package com.pb.spectrum.platform.server.config.rest.managers.dataflow;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.managers.common.DataflowManagerServiceException;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.folder.Folder;
import com.pb.spectrum.platform.server.config.core.folder.FolderConfigurationManager;
import com.pb.spectrum.platform.server.config.core.folder.FolderItem;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationException;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.folder.FolderConfigurationUtils;

import java.nio.charset.StandardCharsets;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;

@Path("/dataflows")
@Manager
    public class DataflowConfigurationJAXRSService {

    private static final Logger log = LoggerFactory.getLogger(DataflowConfigurationJAXRSService.class);

    /**
     * Created here rather than injected; used only to split a folder path string and to recognise
     * a root path.
     */
    private FolderConfigurationUtils folderConfigurationUtils = new FolderConfigurationUtils();

    private DataflowConfigurationManager dataflowConfigurationManager;

    private VersionConfigurationManager versionConfigurationManager;

    private ExposureConfigurationManager exposureConfigurationManager;

    private FolderConfigurationManager folderConfigurationManager;

    /**
     * The managers stay null until these setters run, and every endpoint dereferences at least one
     * of them.
     */
    public void setFolderConfigurationManager(FolderConfigurationManager folderConfigurationManager) {
        this.folderConfigurationManager = folderConfigurationManager;
    }

    public void setDataflowConfigurationManager(DataflowConfigurationManager dataflowConfigurationManager) {
        this.dataflowConfigurationManager = dataflowConfigurationManager;
    }

    public void setVersionConfigurationManager(VersionConfigurationManager versionConfigurationManager) {
        this.versionConfigurationManager = versionConfigurationManager;
    }

    public void setExposureConfigurationManager(ExposureConfigurationManager exposureConfigurationManager) {
        this.exposureConfigurationManager = exposureConfigurationManager;
    }

    /**
     * Imports the posted XML, passing the overwrite path segment to the manager. A missing
     * folderPath, a blank one or a root path means no parent folder; create decides whether
     * missing folders on the path are built or rejected.
     */
    @POST
    @Path("/{overwrite}")
    @Consumes(MediaType.APPLICATION_XML)
    public Response importDataflow(
            @PathParam("overwrite") boolean overwrite,
            @QueryParam("folderPath") @DefaultValue("") String folderPath,
            @QueryParam("create") boolean create,
            String dataflowXML
    ) {
        try {

            // Parsing runs first, so an empty or unparsable body fails before any folder or
            // dataflow is changed.
            String dataflowName = getDataflowName(dataflowXML);
            
            // Looked up before the import; whether it is found decides later between creating a
            // new folder item and moving the existing one.
            FolderItem dataflowFolder = (FolderItem)folderConfigurationManager.findFlowFolderByName(dataflowName, "Dataflow");
            String parentFolderId = null;
            
            // if the dataflow already exists, this import overwrites it
            boolean isOverwritten  = dataflowConfigurationManager.dataflowExists(dataflowName);
            
            // For example, a folderPath of "  " trims to empty and is skipped just like a root
            // path, leaving parentFolderId null.
            if( !StringUtils.isEmpty(folderPath)
                    && !StringUtils.isEmpty(folderPath.trim())
                    && !folderConfigurationUtils.isRootFolderPath(folderPath)) {
                // parsing folder path to get hierarchy of folder names
                List<String> folderPathList = folderConfigurationUtils.parseFolderPath(folderPath);
                
                Folder parentFolder = folderConfigurationManager.findFolderByPath(folderPathList);
                // With create false a missing folder ends the request with a plain-text 404; with
                // create true addFolders builds the path and returns the last folder.
                if (parentFolder == null) {
                    // need to create new parentFolder.
                    if (! create) {
                        throw new WebApplicationException(
                                "Folder " + folderPath + " does not exist",
                                Response.status(Status.NOT_FOUND).entity(
                                        "Folder " + folderPath + " does not exist").type("text/plain").build());
                    }
                    parentFolder = folderConfigurationManager.addFolders(folderPathList);
                } 
                
                parentFolderId = parentFolder.getID();
            }
            
            // Runs after folder resolution, so a missing folder stops the request before
            // importing; folders already created by addFolders are not removed if this call fails.
            dataflowConfigurationManager.importDataflow(dataflowXML, overwrite);
            
            // A new item gets a random UUID id, with label and key both set to the dataflow name
            // and type "Dataflow" so that the lookup above finds it next time. An existing item is
            // moved to parentFolderId only when folderPath is non-blank, which means a root path
            // moves it to the top level; with an empty path it stays where it is.
            if (dataflowFolder == null) {
                // need to create a new folder for dataflow
                dataflowFolder = new FolderItem();
                dataflowFolder.setDeleteable(true);
                dataflowFolder.setEditable(true);   
                dataflowFolder.setID(UUID.randomUUID().toString());
                dataflowFolder.setLabel(dataflowName);
                dataflowFolder.setType("Dataflow");
                dataflowFolder.setKey(dataflowName);
                
                // if parentFolderId is null, all imported dataflows without a folder specified will be added top level
                folderConfigurationManager.addFolder(parentFolderId, dataflowFolder);
                
            } else if (!StringUtils.isEmpty(folderPath)
                    && !StringUtils.isEmpty(folderPath.trim())){
                // need to move existing folder to this new location
                folderConfigurationManager.moveFolder(dataflowFolder.getID(), parentFolderId);
                
            } 
            
            // isOverwritten was read before the import, so the message reflects whether the name
            // existed beforehand.
            if (isOverwritten) {
                return Response.ok().entity("Dataflow imported and overwritten").build();
            } else {
                return Response.ok().entity("Dataflow imported").build();
            }

        } catch (WebApplicationException e) {
            // Rethrown unchanged so the 404 or any other status it carries reaches the client.
            log.error("Error import dataflow", e);
            throw e;
        } catch (Exception e) {
            log.error("Error import dataflow", e);
            // Any other failure becomes a 500 whose plain-text body is the exception message.
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }


    /**
     * By JAX-RS matching rules this literal "exposed" segment takes precedence over the {exposed}
     * template on exportDataflow, so GET /x/exposed reaches this method.
     */
    @GET
    @Path("/{dataflowName}/exposed")
    public boolean isDataflowExposed(@PathParam("dataflowName") String dataflowName) {
        try {
            return exposureConfigurationManager.isEntityExposed(dataflowName, EntityType.Dataflow);
        } catch (ExposureConfigurationException e) {
            log.error("Error is dataflow Exposed", e);
            // Wrapped as a localized Spectrum exception instead of the plain text used elsewhere.
            throw new SpectrumWebApplicationException(new SpectrumLocalizedException(e));
        }
    }


    /**
     * Returns the exported definition. It answers 404 for an unknown name, and 400 when an exposed
     * export is requested for a flow that is not exposed.
     */
    @GET
    @Path("/{dataflowName}/{exposed}")
    public String exportDataflow(@PathParam("dataflowName") String dataflowName, @PathParam("exposed") boolean exposed) {
        try {
            if (!dataflowConfigurationManager.dataflowExists(dataflowName)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            if (exposed && !exposureConfigurationManager.isEntityExposed(dataflowName, EntityType.Dataflow)) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }

            return dataflowConfigurationManager.exportDataflowByID(dataflowName, exposed);
        } catch (DataflowConfigurationException | ExposureConfigurationException e) {
            log.error("Error export dataflow", e);
            // Only the two manager exceptions reach this catch; the message-only constructor
            // yields the default 500, while the 404 and 400 thrown above propagate unchanged.
            throw new WebApplicationException(e.getMessage(), e);
        }
    }


    /**
     * Returns stage names from the manager, with the same 404 and 400 checks as exportDataflow.
     */
    @GET
    @Path("/{dataflowName}/sourcesink")
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> getDataflowSourceSink(
            @PathParam("dataflowName") String dataflowName,
            @QueryParam("exposed") boolean exposed,
            @QueryParam("overwritableOnly") boolean overwritableOnly
    ) throws DataflowManagerServiceException {
        try {

            if (!dataflowConfigurationManager.dataflowExists(dataflowName)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            if (exposed && !exposureConfigurationManager.isEntityExposed(dataflowName, EntityType.Dataflow)) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }

            return dataflowConfigurationManager.getSourceSinkStageNames(dataflowName, exposed, overwritableOnly);
        } catch (WebApplicationException e) {
            // Keeps the 404 or 400 from the checks above; the catch below would otherwise turn
            // them into 500.
            throw e;
        } catch (Exception e) {
            // Covers manager exceptions as well as DataflowManagerServiceException, returned as a
            // plain-text 500.
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }


    /**
     * Deletes the dataflow first and only then its folder item, if one is found under the name
     * with type "Dataflow".
     */
    @DELETE
    @Path("/{dataflowName}")
    public Response deleteDataflow(@PathParam("dataflowName") String dataflowName) {
        try {
            if (!dataflowConfigurationManager.dataflowExists(dataflowName)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            
            dataflowConfigurationManager.deleteDataflow(dataflowName);
            // remove the dataflow's folder, if it exists
            Folder folder = folderConfigurationManager.findFlowFolderByName(dataflowName, "Dataflow");
            if (folder != null) {
                folderConfigurationManager.deleteFolder(folder.getID());
            }
            
            return Response.ok().build();
        } catch (AccessDeniedException e) {
            log.error("Error delete dataflow", e);
            // A Spring Security access denial is reported as 401, not 403.
            throw new WebApplicationException(e, Response.Status.UNAUTHORIZED);
        } catch (DataflowConfigurationException e) {
            log.error("Error delete dataflow", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Manager failures become a WebApplicationException built from the exception alone, without a
     * plain-text body.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public List<DataflowDescriptor> list() {
        try {
            return dataflowConfigurationManager.listDataflows();
        } catch (DataflowConfigurationException e) {
            log.error("Error get dataflows", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * The request body carries the flag: true validates, commits and exposes the flow, while false
     * unexposes it; an unknown name gives 404.
     */
    @PUT
    @Path("{dataflowName}/exposed")
    public Response exposeDataflow(@PathParam("dataflowName") String dataflowName, boolean exposed) {
        try {
            if (!dataflowConfigurationManager.dataflowExists(dataflowName)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            
            if (exposed) {
                performExpose(dataflowName);
            } else {
                performUnexpose(dataflowName);
            }
                
        
            return Response.ok().build();
        } catch (AccessDeniedException e) {
            log.error("Error expose dataflow", e);
            throw new WebApplicationException(e, Response.Status.UNAUTHORIZED);
        } catch (DataflowConfigurationException | VersionConfigurationException e) {
            log.error("Error expose dataflow", e);
            // A validation failure from performExpose arrives here and returns the validation
            // results text as a plain-text 500.
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    /**
     * Validation happens before the commit, so an invalid flow creates no new version. The expose
     * call receives the committed version id, not the dataflow name; the commit label is "Imported
     * " followed by the current Date's toString.
     */
    private void performExpose(String dataflowName)
            throws DataflowConfigurationException, VersionConfigurationException {
        DataflowVersionDefinition dataflowVersionDefinition = dataflowConfigurationManager.getDataflow(dataflowName);
        
        ValidationResults validationResults = dataflowConfigurationManager.validateDataflow(dataflowName);
        if (!validationResults.isSuccess()) {
            throw new DataflowConfigurationException(validationResults.toString());
        }
        
        String versionId = versionConfigurationManager.commit(dataflowVersionDefinition, "Imported " + new Date(), "Dataflow imported and exposed");
        dataflowConfigurationManager.expose(versionId);
    }

    /**
     * Unlike expose, this performs no validation or commit and works by name.
     */
    private void performUnexpose(String dataflowName) throws DataflowConfigurationException {
        dataflowConfigurationManager.unexpose(dataflowName);
    }
    

    /**
     * Returns the name inside the XML, not one from the URL. The body is encoded as UTF-8 bytes
     * for the parser. Both failures throw message-only WebApplicationException, which defaults to
     * 500 and is rethrown as is by importDataflow.
     */
    private String getDataflowName(String dataflowXml) {
        try {
            if (StringUtils.isEmpty(dataflowXml)) {
                throw new WebApplicationException("Empty dataflow definition xml.");
            }
            byte[] dataflowXmlBytes = dataflowXml.getBytes(StandardCharsets.UTF_8);
            DataflowVersionDefinition dataflowVersionDefinition = dataflowConfigurationManager.parseDataflowXML(dataflowXmlBytes);
            return dataflowVersionDefinition.getName();
        } catch (DataflowConfigurationException e) {
            throw new WebApplicationException("Invalid dataflow definition xml -- " + e.getMessage());
        }
    }

}
