/*
 * Serves JSON endpoints under /resourceconnections for listing connection types, describing a
 * type, reading, creating, updating and deleting connection definitions, and testing connections.
 * Reads and writes go to the configuration manager, the two test endpoints go to the runtime
 * provider, and definitions returned by the list and get endpoints first pass through the
 * permission helper. All three collaborators arrive through setters and must be set before
 * requests are served; a missing one surfaces as a NullPointerException that the generic catch
 * turns into the standard error. Failures are rethrown as SpectrumWebApplicationException:
 * duplicate names and read-only deletes become 409, test failures become 404, and anything else
 * carries the generic key "pb.resource.connection.error".
 */
package com.pb.spectrum.platform.server.config.rest.managers.connection;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionRegistration;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException;
import com.pb.spectrum.platform.server.config.core.connection.impl.ReadOnlyResourceConnectionException;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.SecurableUtil;
import com.pb.spectrum.platform.server.runtime.api.connection.ResourceConnectionRuntimeProvider;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/resourceconnections")
@Manager
public class ResourceConnectionJAXRSService {
    private static final Logger log = LoggerFactory.getLogger(ResourceConnectionJAXRSService.class);
    /**
     * Used only to mark permissions on definitions just before the list and get endpoints return
     * them.
     */
    private SecurableUtil securableUtil;
    /**
     * Backs every endpoint except the two test endpoints: type lists, type registrations and the
     * stored connection definitions.
     */
    private ResourceConnectionConfigurationManager resourceConnectionConfigurationManager;
    /**
     * Used only by the two test endpoints.
     */
    private ResourceConnectionRuntimeProvider resourceConnectionRuntimeProvider;

    /**
     * Setter injection with no null check; the stored reference is used as given on each later
     * request.
     */
    public void setSecurableUtil(SecurableUtil util) {
        this.securableUtil = util;
    }

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager resourceConnectionConfigurationManager) {
        this.resourceConnectionConfigurationManager = resourceConnectionConfigurationManager;
    }

    public void setResourceConnectionRuntimeProvider(ResourceConnectionRuntimeProvider resourceConnectionRuntimeProvider) {
        this.resourceConnectionRuntimeProvider = resourceConnectionRuntimeProvider;
    }

    @Path("/types")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<ResourceConnectionType> listResourceConnectionTypes() {

        // Catching Exception also catches runtime failures such as a null manager, so the client
        // always gets the generic error key plus the original exception message.
        try {
            return resourceConnectionConfigurationManager.getResourceConnectionTypes();
        } catch (Exception e) {
            log.error("Error get Resource Connections", e);
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.resource.connection.error");
        }
    }

    @Path("/type/description")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ResourceConnectionTypeDescription getResourceConnectionDescription(ResourceConnectionType type) {
        try {
            ResourceConnectionRegistration connectionRegistration = resourceConnectionConfigurationManager.getResourceConnectionRegistration(type);
            // The registration found for the type is wrapped in a description object, and that
            // object is what is sent back as JSON.
            return new ResourceConnectionTypeDescription(connectionRegistration);
        } catch (Exception e) {
            log.error("Error get Resource Connections", e);
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.resource.connection.error");
        }
    }

    @Path("/connections")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<ResourceConnectionDefinition> listResourceConnections() {
        try {
            List<ResourceConnectionDefinition> items = resourceConnectionConfigurationManager.listResourceConnectionDefinitions();
            // The list is handed to setPermissions before it is returned, so the client receives
            // the definitions only after that step has run on them.
            securableUtil.setPermissions(items);
            return items;
        } catch (Exception e) {
            log.error("Error get Resource Connections", e);
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.resource.connection.error");
        }
    }

    @Path("/connections/{typeName}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<ResourceConnectionDefinition> listResourceConnectionsForType(@PathParam("typeName") String typeName) {
        try {
            // Same as the full listing but narrowed to the type name taken from the last path
            // segment.
            List<ResourceConnectionDefinition> items = resourceConnectionConfigurationManager.listResourceConnectionDefinitionsTypeName(typeName);
            securableUtil.setPermissions(items);
            return items;
        } catch (Exception e) {
            log.error("Error get Resource Connections", e);
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.resource.connection.error");
        }
    }

    @Path("/connection/{name}/{typeName}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResourceConnectionDefinition getResourceConnection(@PathParam("name") String connectionName,
                                                              @PathParam("typeName") String connectionTypeName) {
        try {
            // The path lists name before type, but the manager takes the type name first and the
            // connection name second; keep this order if either side changes.
            ResourceConnectionDefinition item = resourceConnectionConfigurationManager.getResourceConnectionDefinitionByName(connectionTypeName, connectionName);
            // Single-definition overload of the permission step used by the list endpoints.
            securableUtil.setPermissions(item);
            return item;
        } catch (Exception e) {
            log.error("Error get Resource Connections", e);
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.resource.connection.error");
        }
    }

    @Path("/connections")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createResourceConnection(ResourceConnectionDefinition connectionDefinition) {
        try {
            resourceConnectionConfigurationManager.createConnectionDefinition(connectionDefinition);
            return Response.ok().build();
        } catch (DuplicateNameException e) {
            log.error("Error Resource Connection", e);
            throw new SpectrumWebApplicationException(e, new LocalizedErrorInfo("pb.metadata.connections.validation.failedToSaveDueToDuplicatedName"),
                    Response.Status.CONFLICT.getStatusCode());
        } catch (Exception e) {
            // Any other failure during creation falls back to the generic error key with the
            // exception's message.
            log.error("Error create  Resource Connection", e);
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.resource.connection.error");
        }
    }

    @Path("/connection")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateResourceConnection(ResourceConnectionDefinition connectionDefinition) {
        try {
            // Update lives at the singular /connection path while create uses /connections; both
            // are POST with a full definition body.
            resourceConnectionConfigurationManager.updateConnectionDefinition(connectionDefinition);
            return Response.ok().build();
        } catch (DuplicateNameException e) {
            log.error("Error Resource Connection", e);
            throw new SpectrumWebApplicationException(e, new LocalizedErrorInfo("pb.metadata.connections.validation.failedToSaveDueToDuplicatedName"),
                    Response.Status.CONFLICT.getStatusCode());
        } catch (Exception e) {
            log.error("Error create  Resource Connection", e);
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.resource.connection.error");
        }
    }

    @Path("/connections/{name}/{typeName}")
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteResourceConnection(@PathParam("name") String connectionName,
                                             @PathParam("typeName") String typeName) {
        try {
            // Unlike getResourceConnectionDefinitionByName, this manager call takes the connection
            // name first and the type name second.
            resourceConnectionConfigurationManager.deleteConnectionDefinitionTypeName(connectionName, typeName);
            return Response.ok().build();
        } catch (ReadOnlyResourceConnectionException e) {
            log.error("Error Resource Connection", e);
            throw new SpectrumWebApplicationException(e, new LocalizedErrorInfo("pb.metadata.connections.validation.failedToDeleteReadOnlyConnection"),
                    Response.Status.CONFLICT.getStatusCode());
        } catch (Exception e) {
            log.error("Error create Resource Connection", e);
            throw new SpectrumWebApplicationException(e.getMessage(), "pb.resource.connection.error");
        }
    }

    @Path("/test")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testResourceConnection(ResourceConnectionDefinition connectionDefinition) {
        try {
            // Tests the definition sent in the body.
            resourceConnectionRuntimeProvider.testConnection(connectionDefinition);
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Error Test Resource Connection", e);
            String message = e.getMessage();
            // Only one level of cause is looked at: a wrapper whose cause says "Connection
            // refused" yields "Connection refused"; if the cause has no message, the result is
            // null even when the outer exception had one.
            if(e.getCause() != null) {
                message = e.getCause().getMessage();
            }
            // The chosen message is passed as the LocalizedErrorInfo text and every test failure
            // is answered with 404.
            throw new SpectrumWebApplicationException(e, new LocalizedErrorInfo(message),
                    Response.Status.NOT_FOUND.getStatusCode());
        }
    }

    @Path("/test/{name}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testResourceConnection(@PathParam("name") String connectionName,
                                           ResourceConnectionType type) {
        try {
            // Tests a connection by name, with its type taken from the request body; unlike the
            // other test endpoint, failures here are not logged before they are rethrown.
            resourceConnectionRuntimeProvider.testConnection(type, connectionName);
            return Response.ok().build();
        } catch (Exception e) {
            String message = e.getMessage();
            if(e.getCause() != null) {
                message = e.getCause().getMessage();
            }
            throw new SpectrumWebApplicationException(e, new LocalizedErrorInfo(message),
                    Response.Status.NOT_FOUND.getStatusCode());
        }
    }
}
