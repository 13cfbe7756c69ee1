/*
 * JAX-RS resource under /datasource that lists the server's JDBC and file server connections and
 * returns one connection of either kind by name as JSON. Three collaborators arrive through
 * setters and must be set before the first request. Listing uses all three, the database lookup
 * uses the JDBC provider, and the file server lookup uses the file server manager. The returned
 * views are built by the two factories held in fields.
 */
package com.pb.spectrum.platform.server.config.rest.managers.datasource;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.core.fileserver.FileServerConfigurationManager;
import com.pb.spectrum.platform.server.config.rest.common.datasource.database.DBConnection;
import com.pb.spectrum.platform.server.config.rest.common.datasource.database.DBConnectionFactory;
import com.pb.spectrum.platform.server.config.rest.common.datasource.fileserver.FSConnection;
import com.pb.spectrum.platform.server.config.rest.common.datasource.fileserver.FSConnectionFactory;
import com.pb.spectrum.platform.server.config.rest.managers.SecurableUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The data source connections of the server: JDBC connections and file servers.
 */
@Path("/datasource")
@Manager
public class DatasourceConfigurationJAXRSService {

    /**
     * Given to each listed connection, so JDBC connections and file servers carry different ACL
     * types.
     */
    public static final String DATABASE_ACL_TYPE = "Platform.Database Connection";
    public static final String FILE_SERVER_ACL_TYPE = "Platform.File Server Connection";

    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider;
    private FileServerConfigurationManager fileServerConfigurationManager;
    private SecurableUtil securableUtil;
    private final DBConnectionFactory dbConnectionFactory = new DBConnectionFactory();
    private final FSConnectionFactory fsConnectionFactory = new FSConnectionFactory();

    public void setJdbcDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider provider) {
        this.jdbcDataSourceConfigurationProvider = provider;
    }

    public void setFileServerConfigurationManager(FileServerConfigurationManager manager) {
        this.fileServerConfigurationManager = manager;
    }

    public void setSecurableUtil(SecurableUtil securableUtil) {
        this.securableUtil = securableUtil;
    }

    @GET
    @Path("/connections")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ResourceConnection> listConnections() {
        // All JDBC connections come first, then the file servers, each in the order its source
        // returns them.
        List<ResourceConnection> connections = new ArrayList<>();
        for (DataSourceConnection connection : jdbcDataSourceConfigurationProvider.listConnections()) {
            connections.add(new ResourceConnection(connection.getId(), connection.getName(), ConnectionType.Database, DATABASE_ACL_TYPE));
        }
        for (FileServerConnection connection : fileServerConfigurationManager.getAllFileServerConnections()) {
            connections.add(new ResourceConnection(connection.getId(), connection.getName(), ConnectionType.FileServer, FILE_SERVER_ACL_TYPE));
        }
        // setPermissions runs once on the complete list, after both kinds have been added.
        securableUtil.setPermissions(connections);
        return connections;
    }

    @GET
    @Path("/connections/database/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public DBConnection getDatabaseConnection(@PathParam("name") String name) {
        try {
            DataSourceConnection connection = jdbcDataSourceConfigurationProvider.getConnectionByName(name);
            if (connection == null) {
                // A missing name gives 404. This exception is not a
                // DataSourceConfigurationException, so the catch below lets it pass unchanged.
                throw new WebApplicationException("No database connection " + name, Response.Status.NOT_FOUND);
            }
            return dbConnectionFactory.createConnection(connection);
        } catch (DataSourceConfigurationException e) {
            // Provider failures become a 500 whose body is the exception message as plain text.
            throw new WebApplicationException(e, Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }

    @GET
    @Path("/connections/fileserver/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public FSConnection getFileServerConnection(@PathParam("name") String name) {
        // A linear scan with exact, case-sensitive matching; if two file servers share a name, the
        // first in the manager's order is returned.
        for (FileServerConnection connection : fileServerConfigurationManager.getAllFileServerConnections()) {
            if (connection.getName().equals(name)) {
                return fsConnectionFactory.createConnection(connection);
            }
        }
        // Reached when nothing matches, including when there are no file servers.
        throw new WebApplicationException("No file server connection " + name, Response.Status.NOT_FOUND);
    }

    /** A named option of a connection. */
    public static class ConnectionOption {
        private String name;
        private String value;

        /**
         * Leaves the name and value null; there are no setters.
         */
        public ConnectionOption() {
        }

        public ConnectionOption(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
