/*
 * Exposes folder operations over REST under /folders. Each endpoint checks its path arguments,
 * splits them into name segments with FolderConfigurationUtils, resolves the folder through
 * findFolderByPath, and then asks the FolderConfigurationManager to add, list, move, rename or
 * delete it. The manager must be injected through the setter before requests arrive, and until
 * then any call that reaches it fails with a NullPointerException that is turned into a 500.
 * Expected failures are raised as WebApplicationException with 400 or 409 and are rethrown after
 * logging. Any other exception is logged and wrapped as a 500 that carries its message as plain
 * text.
 */
package com.pb.spectrum.platform.server.config.rest.managers.folder;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.core.folder.Folder;
import com.pb.spectrum.platform.server.config.core.folder.FolderConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.managers.dataflow.DataflowConfigurationJAXRSService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * jaxrs service for add, list, move, rename and delete folder
 *
 */
@Path("/folders")
@Manager
public class FolderConfigurationJAXRSService {

    /**
     * Entries are written under the DataflowConfigurationJAXRSService logger name, so filter on
     * that name to see them.
     */
    private static final Logger log = LoggerFactory.getLogger(DataflowConfigurationJAXRSService.class);
    /**
     * This is null until setFolderConfigurationManager runs, and every endpoint that gets past
     * validation dereferences it.
     */
    private FolderConfigurationManager folderConfigurationManager;
    /**
     * It holds no state, so it can be shared across calls.
     */
    private FolderConfigurationUtils folderConfigurationUtils = new FolderConfigurationUtils();

    /**
     * This setter injects the manager and does not check it for null.
     */
    public void setFolderConfigurationManager(FolderConfigurationManager folderConfigurationMgr) {
        this.folderConfigurationManager = folderConfigurationMgr;
    }

    /**
     * Creates the folder at folderPath. An empty path is a no-op that still answers 200, and an
     * existing folder answers 409 Conflict.
     */
    @POST
    @Path("/{folderPath}")
    public Response addFolder(@PathParam("folderPath") String folderPath) {
        try {
            if(!StringUtils.isEmpty(folderPath)){
                // For example, "a/b" becomes [a, b], and the whole list goes to addFolders, so
                // only the full path is checked for existence first.
                List<String> folderPathList = this.folderConfigurationUtils.parseFolderPath(folderPath);
                Folder folder = this.folderConfigurationManager.findFolderByPath(folderPathList);
                if(null != folder){
                    // This answers 409 rather than 400, so clients can tell an existing folder
                    // apart from bad input.
                    throw new WebApplicationException("Folder "+folderPath+" already exists", Response.status(Response.Status.CONFLICT).entity("Folder "+folderPath+" already exists").type("text/plain").build());
                }
                this.folderConfigurationManager.addFolders(folderPathList);
            }
            return Response.ok().build();
        } catch (WebApplicationException e) {
            // This catch must stay before the generic one, because it keeps the 400 or 409 status
            // chosen above instead of turning it into a 500.
            log.error("Error create dataflow folder "+folderPath, e);
            throw e;
        } catch (Exception e){
            log.error("Error create dataflow Folder "+folderPath, e);
            // Any other failure becomes a 500 whose plain-text body is the exception message,
            // which may be null.
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    /**
     * Lists a folder's items as JSON. The path "/" returns the root folders instead, and an
     * unknown path answers 400.
     */
    @GET
    @Path("/{folderPath}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Folder> getFolderContents(@PathParam("folderPath") String folderPath){
        try {
            if(StringUtils.isEmpty(folderPath)){
                throw new WebApplicationException("Folder path is empty.", Response.status(Response.Status.BAD_REQUEST).entity("Folder path is empty.").type("text/plain").build());
            }
            // This is checked before parsing, since "/".split("/") would yield an empty segment
            // list.
            if(folderConfigurationUtils.isRootFolderPath(folderPath)){
                return this.folderConfigurationManager.getRootFolders();
            }
            List<String> folderPathList = this.folderConfigurationUtils.parseFolderPath(folderPath);
            Folder folder = this.folderConfigurationManager.findFolderByPath(folderPathList);
            if(null == folder){
                throw new WebApplicationException("Folder "+folderPath+" does not exist.", Response.status(Response.Status.BAD_REQUEST).entity("Folder "+ folderPath +" does not exist.").type("text/plain").build());
            }
            return folder.getItems();
        } catch (WebApplicationException e) {
            log.error("Error create dataflow folder "+folderPath, e);
            throw e;
        } catch (Exception e){
            log.error("Error create dataflow Folder "+folderPath, e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    /**
     * Moves the source folder under the target folder, passing a null parent ID when the target is
     * "/". A missing source or target answers 400.
     */
    @POST
    @Path("/{sourceFolderPath}/{targetFolderPath}")
    public Response moveFolder(@PathParam("sourceFolderPath") String sourceFolderPath, @PathParam("targetFolderPath") String targetFolderPath){
        try {
            // Both segments are required even for a root target, which is written as "/".
            if(StringUtils.isEmpty(sourceFolderPath) || StringUtils.isEmpty(targetFolderPath)){
                throw new WebApplicationException("Source and target folder cannot be empty.", Response.status(Response.Status.BAD_REQUEST).entity("Source and target folder cannot be empty").type("text/plain").build());
            }
            List<String> sourceFolderPathList = this.folderConfigurationUtils.parseFolderPath(sourceFolderPath);
            Folder sourceFolder = this.folderConfigurationManager.findFolderByPath(sourceFolderPathList);
            if(null == sourceFolder){
                throw new WebApplicationException("Cannot find source folder " + sourceFolderPath, Response.status(Response.Status.BAD_REQUEST).entity("Cannot find source folder " + sourceFolderPath).type("text/plain").build());
            }
            // This stays null for a root target, and that null is what moveFolder receives as the
            // parent.
            String parentId = null;
            if(!this.folderConfigurationUtils.isRootFolderPath(targetFolderPath)){
                List<String> targetFolderPathList = this.folderConfigurationUtils.parseFolderPath(targetFolderPath);
                Folder targetFolder = this.folderConfigurationManager.findFolderByPath(targetFolderPathList);
                if(null == targetFolder){
                    throw new WebApplicationException("Cannot find target folder " + targetFolderPath, Response.status(Response.Status.BAD_REQUEST).entity("Cannot find target folder " + targetFolderPath).type("text/plain").build());
                }
                parentId = targetFolder.getID();
            }
            // Both folders are resolved to IDs first, so the manager works by ID rather than by
            // path.
            this.folderConfigurationManager.moveFolder(sourceFolder.getID(), parentId);
            return Response.ok().build();
        } catch (WebApplicationException e) {
            log.error("Error move folder "+sourceFolderPath+" to "+targetFolderPath, e);
            throw e;
        } catch (Exception e){
            log.error("Error move folder "+sourceFolderPath+" to "+targetFolderPath, e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    /**
     * Renames the folder at folderPath to the plain-text request body. newName is passed on as
     * received, so empty or null names are left to renameFolder.
     */
    @PUT
    @Path("/{folderPath}")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response renameFolder(@PathParam("folderPath") String folderPath, String newName) {
        try {
            if(StringUtils.isEmpty(folderPath)){
                throw new WebApplicationException("Folder name is empty.", Response.status(Response.Status.BAD_REQUEST).entity("Folder name is empty.").type("text/plain").build());
            }
            List<String> folderPathList = this.folderConfigurationUtils.parseFolderPath(folderPath);
            Folder folder = this.folderConfigurationManager.findFolderByPath(folderPathList);
            if(null == folder){
                throw new WebApplicationException("Folder "+folderPath+" does not exist.", Response.status(Response.Status.BAD_REQUEST).entity("Folder "+ folderPath +" does not exist.").type("text/plain").build());
            }
            this.folderConfigurationManager.renameFolder(folder.getID(), newName);
            return Response.ok().build();
        } catch (WebApplicationException e) {
            log.error("Error rename folder "+folderPath, e);
            throw e;
        } catch (Exception e){
            log.error("Error rename folder "+folderPath, e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }

    /**
     * Deletes the folder at folderPath. The recursive path segment only decides whether a
     * non-empty folder may be deleted.
     */
    @DELETE
    @Path("/{folderPath}/{recursive}")
    public Response deleteFolder(@PathParam("folderPath") String folderPath, @PathParam("recursive") boolean recursive){
        try {
            if(StringUtils.isEmpty(folderPath)){
                throw new WebApplicationException("Folder name is empty.", Response.status(Response.Status.BAD_REQUEST).entity("Folder name is empty.").type("text/plain").build());
            }
            List<String> folderPathList = this.folderConfigurationUtils.parseFolderPath(folderPath);
            Folder folder = this.folderConfigurationManager.findFolderByPath(folderPathList);
            if(null == folder){
                throw new WebApplicationException("Folder "+folderPath+" does not exist.", Response.status(Response.Status.BAD_REQUEST).entity("Folder "+ folderPath +" does not exist.").type("text/plain").build());
            }
            // A null item list counts as empty, so such a folder is deleted even when recursive is
            // false. Either way deleteFolder gets only the ID, and removing the contents is up to
            // the manager.
            if(!recursive && folder.getItems() != null && !folder.getItems().isEmpty()){
                throw new WebApplicationException("Cannot delete non-empty folder ["+ folderPath +"].", Response.status(Response.Status.BAD_REQUEST).entity("Cannot delete non-empty folder ["+ folderPath +"].").type("text/plain").build());
            }
            this.folderConfigurationManager.deleteFolder(folder.getID());
            return Response.ok().build();
        } catch (WebApplicationException e) {
            log.error("Error delete folder " + folderPath, e);
            throw e;
        } catch (Exception e){
            log.error("Error delete folder " + folderPath, e);
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type("text/plain").build());
        }
    }
}
