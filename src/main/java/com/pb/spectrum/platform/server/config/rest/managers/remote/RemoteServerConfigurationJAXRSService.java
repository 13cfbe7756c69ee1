/*
 * Exposes remote server configuration over JAX-RS under /remoteservers. It converts between the
 * JSON form RemoteServerSpecification and the core RemoteServer type, and passes storage, lookup,
 * connection tests and refresh to the injected RemoteServerConfigurationManager. Read endpoints
 * attach permissions through SecurableUtil before returning. Write and test endpoints log each
 * failure and rethrow it as SpectrumWebApplicationException: localized errors are wrapped
 * directly, and any other error is wrapped with a key built from TRANSLATION_PREFIX. Both setters
 * must run before any request, because no endpoint checks its collaborators for null.
 */
package com.pb.spectrum.platform.server.config.rest.managers.remote;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.platform.server.common.api.KeyValue;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedException;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedRuntimeException;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.common.SpectrumWebApplicationException;
import com.pb.spectrum.platform.server.config.rest.managers.SecurableUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/remoteservers")
@Manager
public class RemoteServerConfigurationJAXRSService {

    private static final Logger log = LoggerFactory.getLogger(RemoteServerConfigurationJAXRSService.class);

    /**
     * Each error translation key is this prefix plus a suffix, e.g. "pb.remote.servers.errors." +
     * "errorTestingRemoteServer".
     */
    public static final String TRANSLATION_PREFIX = "pb.remote.servers.errors.";

    private RemoteServerConfigurationManager remoteServerConfigurationManager;

    private SecurableUtil securableUtil;

    public void setRemoteServerConfigurationManager(RemoteServerConfigurationManager remoteServerConfigurationManager) {
        this.remoteServerConfigurationManager = remoteServerConfigurationManager;
    }

    public void setSecurableUtil(SecurableUtil securableUtil) {
        this.securableUtil = securableUtil;
    }


    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public List<RemoteServerDescriptor> listRemoteServers() {
        // Each descriptor is given only the id, name, host, port and secure flag; username and
        // password are not passed to it.
        List<RemoteServerDescriptor> descriptors = remoteServerConfigurationManager.listRemoteServers()
                .stream()
                .map(server -> new RemoteServerDescriptor(server.getId(), server.getName(), server.getHost(),
                        server.getPort(), server.isSecure())
                )
                .collect(Collectors.toList());
        // Permissions are set on each descriptor after mapping; an empty server list yields an
        // empty list.
        descriptors.forEach(securableUtil::setPermissions);
        return descriptors;
    }

    @GET
    @Path("/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public RemoteServerSpecification getRemoteServer(@PathParam("name") String name) {
        RemoteServer remoteServer = remoteServerConfigurationManager.getRemoteServerByName(name);
        if (remoteServer == null) {
            // An unknown name becomes a 404 error that carries the name as a message parameter.
            throw new SpectrumWebApplicationException("Unable to load remote server", TRANSLATION_PREFIX + "unableToFindRemoteServer", Response.Status.NOT_FOUND.getStatusCode(), new KeyValue("name", name));
        } else {
            // The specification built from a stored server has a null password, so the stored
            // password is not returned in this response.
            RemoteServerSpecification server = new RemoteServerSpecification(remoteServer);
            securableUtil.setPermissions(server);
            return server;
        }
    }

    @POST
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createRemoteServer(RemoteServerSpecification remoteServerSpecification) {
        try {
            // The body, including any password, is converted as is and handed to the manager;
            // success returns 200 with no entity.
            RemoteServer remoteServer = remoteServerSpecification.toRemoteServer();
            remoteServerConfigurationManager.addRemoteServer(remoteServer);
            return Response.ok().build();
        } catch (SpectrumLocalizedRuntimeException e) {
            // Localized runtime errors are wrapped directly with no extra key; this catch must
            // come before the generic one, or Java rejects it as unreachable.
            log.error("Error createRemoteServer", e);
            throw new SpectrumWebApplicationException(e);
        } catch (Exception e) {
            log.error("Error createRemoteServer", e);
            // Any other failure gets the errorCreatingRemoteServer key, with the name taken from
            // the request body.
            throw new SpectrumWebApplicationException(e.getMessage(), TRANSLATION_PREFIX + "errorCreatingRemoteServer", new KeyValue("name", remoteServerSpecification.getName()));
        }
    }

    @PUT
    @Path("/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateRemoteServer(@PathParam("name") String name, RemoteServerSpecification remoteServerSpecification) {
        try {
            // The path name does not choose which server is updated; only the body's fields reach
            // the manager, and the path name appears only in the error parameter.
            RemoteServer remoteServer = remoteServerSpecification.toRemoteServer();
            remoteServerConfigurationManager.updateRemoteServer(remoteServer);
            return Response.ok().build();
        } catch (SpectrumLocalizedRuntimeException e) {
            log.error("Error updateRemoteServer", e);
            throw new SpectrumWebApplicationException(e);
        } catch (Exception e) {
            log.error("Error updateRemoteServer", e);
            throw new SpectrumWebApplicationException(e.getMessage(), TRANSLATION_PREFIX + "errorCreatingRemoteServer", new KeyValue("name", name));
        }
    }

    @DELETE
    @Path("/{name}")
    public Response deleteRemoteServer(@PathParam("name") String name) {
        try {
            // Looking up first means a missing name gets a bare 404 response and
            // removeRemoteServer is never called for it.
            RemoteServer remoteServer = remoteServerConfigurationManager.getRemoteServerByName(name);
            if (remoteServer == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            remoteServerConfigurationManager.removeRemoteServer(name);
            return Response.ok().build();
        } catch (SpectrumLocalizedException e) {
            // This branch catches the checked SpectrumLocalizedException, while the other
            // endpoints catch the runtime variant.
            log.error("Error deleteRemoteServer", e);
            throw new SpectrumWebApplicationException(e);
        } catch (Exception e) {
            log.error("Error deleteRemoteServer", e);
            throw new SpectrumWebApplicationException(e.getMessage(), TRANSLATION_PREFIX + "errorRemovingRemoteServer", new KeyValue("name", name));
        }
    }

    @POST
    @Path("/test")
    @Consumes(MediaType.APPLICATION_JSON)
    public void testRemoteServer(RemoteServerSpecification remoteServerSpecification) {
        try {
            RemoteServer remoteServer = remoteServerSpecification.toRemoteServer();
            if (remoteServer.getPassword() == null) {
                // Password will be masked from front end, retrieve the password from core
                RemoteServer existingRemoteServer = remoteServerConfigurationManager.getRemoteServerById(remoteServerSpecification.getId());
                // Example: a stored server sits at host h, port 8080. A request for h:8080 reuses
                // its password. A request for h:9090, or one with an unknown id, is tested with no
                // password, so a changed endpoint never receives the stored password.
                remoteServer.setPassword(isSameEndpoint(existingRemoteServer, remoteServer) ? existingRemoteServer.getPassword() : null);
            }
            // The method is void, so success reaches the client as 204 No Content; failures show
            // only through the thrown exception.
            remoteServerConfigurationManager.testRemoteServer(remoteServer);
        } catch (SpectrumLocalizedRuntimeException e) {
            log.error("Error testRemoteServer", e);
            throw new SpectrumWebApplicationException(e);
        } catch (Exception e) {
            log.error("Error testRemoteServer", e);
            throw new SpectrumWebApplicationException(e.getMessage(), TRANSLATION_PREFIX + "errorTestingRemoteServer", new KeyValue("name", remoteServerSpecification.getName()));
        }
    }

    /**
     * Returns false when existing is null; hosts are compared with Objects.equals, so two null
     * hosts match, and ports are compared as ints.
     */
    private static boolean isSameEndpoint(RemoteServer existing, RemoteServer requested) {
        return existing != null
                && Objects.equals(existing.getHost(), requested.getHost())
                && existing.getPort() == requested.getPort();
    }

    @GET
    @Path("/test/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testRemoteServer(@PathParam("name") String name) {
        try {
            // Tests the stored configuration as saved, password included, so no password lookup is
            // needed; an unknown name gets a bare 404 response.
            RemoteServer remoteServer = remoteServerConfigurationManager.getRemoteServerByName(name);
            if (remoteServer == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            remoteServerConfigurationManager.testRemoteServer(remoteServer);
            // Success returns 200 with a plain text message as the body.
            return Response.ok("Successfully connected to remote server").build();
        } catch (SpectrumLocalizedRuntimeException e) {
            log.error("Error testRemoteServer", e);
            throw new SpectrumWebApplicationException(e);
        } catch (Exception e) {
            log.error("Error testRemoteServer", e);
            throw new SpectrumWebApplicationException(e.getMessage(), TRANSLATION_PREFIX + "errorTestingRemoteServer", new KeyValue("name", name));
        }
    }

    @POST
    @Path("/refresh")
    public Response refreshRemoteServers() {
        try {
            remoteServerConfigurationManager.refreshRemoteServers();
            return Response.ok().build();
        } catch (SpectrumLocalizedRuntimeException e) {
            log.error("Error refreshRemoteServers", e);
            throw new SpectrumWebApplicationException(e);
        } catch (Exception e) {
            log.error("Error refreshRemoteServers", e);
            // No server name applies here, so the fallback error carries no key-value parameter.
            throw new SpectrumWebApplicationException(e.getMessage(), TRANSLATION_PREFIX + "errorRefreshingRemoteServers");
        }
    }

    /**
     * JSON form of a remote server that is also a Securable: its id serves as the permission
     * identifier, and its type is a fixed string.
     */
    public static class RemoteServerSpecification extends Securable {

        private String id;
        private String name;
        private String host;
        private int port;
        private String username;
        private String password;
        private int microbatchSize;
        private int connectionTimeout;
        private boolean secure;

        /**
         * Leaves every field at its default: null strings, zero ints and false.
         */
        public RemoteServerSpecification() {
        }

        /**
         * Copies every field except password.
         */
        public RemoteServerSpecification(RemoteServer remoteServer) {
            this.id = remoteServer.getId();
            this.name = remoteServer.getName();
            this.host = remoteServer.getHost();
            this.port = remoteServer.getPort();
            this.username = remoteServer.getUsername();
            this.microbatchSize = remoteServer.getMicrobatchSize();
            this.connectionTimeout = remoteServer.getConnectionTimeout();
            this.secure = remoteServer.isSecure();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public int getMicrobatchSize() {
            return microbatchSize;
        }

        public int getConnectionTimeout() {
            return connectionTimeout;
        }

        public boolean isSecure() {
            return secure;
        }

        @Override
        public Serializable getIdentifier() {
            return id;
        }

        @Override
        public String getType() {
            return "Platform.Remote Server";
        }

        /**
         * Copies all nine fields, password included, into a new RemoteServer; a null password here
         * is what triggers the stored-password lookup in testRemoteServer.
         */
        public RemoteServer toRemoteServer() {
            RemoteServer remoteServer = new RemoteServer();
            remoteServer.setId(this.id);
            remoteServer.setName(this.name);
            remoteServer.setHost(this.host);
            remoteServer.setPort(this.port);
            remoteServer.setUsername(this.username);
            remoteServer.setPassword(this.password);
            remoteServer.setMicrobatchSize(this.microbatchSize);
            remoteServer.setConnectionTimeout(this.connectionTimeout);
            remoteServer.setSecure(this.secure);

            return remoteServer;
        }
    }
}
