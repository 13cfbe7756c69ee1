/*
 * Keeps this server's registry of remote servers and runs the manager operations on it. Add,
 * update and refresh validate the server, read its version over HTTP and then hand the change to
 * the runtime publisher. Test uses the runtime provider, and remove only publishes. The map itself
 * changes only in the four callbacks, remoteServerAdded through remoteServerRefreshed. One object
 * lock guards the map and the set of names being added, while HTTP reads and publisher calls run
 * outside it.
 */
package com.pb.spectrum.platform.server.config.api.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.api.KeyValue;
import com.pb.spectrum.platform.server.common.api.LocalizedErrorInfo;
import com.pb.spectrum.platform.server.common.api.SpectrumException;
import com.pb.spectrum.platform.server.common.api.SpectrumLocalizedRuntimeException;
import com.pb.spectrum.platform.server.common.remote.LocalServerProvider;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.RemoteServerException;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.core.remote.RemoteServerConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.remote.RemoteServerRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.remote.RemoteServerRuntimePublisher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * This server's definition (id "local") and the remote servers it knows, in memory by id. Manager
 * changes go to the runtime, which stores the server here; adding or refreshing reads its version.
 */
public class RemoteServerConfigurationProviderImpl implements RemoteServerConfigurationProvider, RemoteServerConfigurationManager, LocalServerProvider {

    /**
     * Prefix of every localization key raised here; for example, the suffix invalidRemoteServer
     * gives pb.remote.servers.errors.invalidRemoteServer.
     */
    private static final String ERRORS = "pb.remote.servers.errors.";
    private static final String VERSION_PATH = "/managers/PlatformConfiguration/system/version";

    private final ServerDefinition localServer = new ServerDefinition("local", "localhost");
    /**
     * Keyed by server id. The LinkedHashMap keeps insertion order, so lists and name lookups see
     * servers in the order they were stored, and putting an existing id again keeps its place.
     */
    private final Map<String, RemoteServer> remoteServers = new LinkedHashMap<String, RemoteServer>();
    /**
     * Names with an add in progress. The lock is released during the HTTP read and the publisher
     * call, so this set stops a second add of the same name from passing check during that gap.
     */
    private final Set<String> addingNames = new HashSet<String>();
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Both collaborators are set after construction and used without a null check, so they must be
     * injected before any manager method runs.
     */
    private RemoteServerRuntimePublisher remoteServerRuntimePublisher;
    private RemoteServerRuntimeProvider remoteServerRuntimeProvider;

    public void setRemoteServerRuntimePublisher(RemoteServerRuntimePublisher remoteServerRuntimePublisher) {
        this.remoteServerRuntimePublisher = remoteServerRuntimePublisher;
    }

    public void setRemoteServerRuntimeProvider(RemoteServerRuntimeProvider remoteServerRuntimeProvider) {
        this.remoteServerRuntimeProvider = remoteServerRuntimeProvider;
    }

    @Override
    public ServerDefinition getLocalServer() {
        return localServer;
    }

    @Override
    public synchronized RemoteServer getRemoteServerById(String serverId) {
        return remoteServers.get(serverId);
    }

    @Override
    public synchronized RemoteServer getRemoteServerByName(String name) {
        // A linear scan that returns the first match in insertion order; a null name matches
        // nothing and gives null.
        for (RemoteServer server : remoteServers.values()) {
            if (server.getName() != null && server.getName().equals(name)) {
                return server;
            }
        }
        return null;
    }

    @Override
    public synchronized Collection<RemoteServer> listRemoteServers() {
        // Returns a copy of the values so callers can iterate without holding the lock, though the
        // server objects in the copy are the stored ones.
        return new ArrayList<RemoteServer>(remoteServers.values());
    }

    @Override
    public void addRemoteServer(RemoteServer remoteServer) {
        String name = remoteServer.getName();
        // Validation and reserving the name happen under one lock hold, so no other add can get in
        // between them.
        synchronized (this) {
            check(remoteServer, null);
            if (!addingNames.add(name)) {
                throw new SpectrumLocalizedRuntimeException("A remote server named " + name + " is being added already",
                        ERRORS + "invalidRemoteServer", LocalizedErrorInfo.params(new KeyValue("name", name)));
            }
        }
        try {
            // A null or blank id is replaced with a random UUID; any other id is kept as given.
            if (remoteServer.getId() == null || remoteServer.getId().trim().isEmpty()) {
                remoteServer.setId(UUID.randomUUID().toString());
            }
            // readVersion throws on any failure, so a server that cannot be reached with its
            // account is never published.
            remoteServer.setVersion(readVersion(remoteServer));
            try {
                // Nothing is put into the map here; the entry appears only when remoteServerAdded
                // is called on this object.
                remoteServerRuntimePublisher.remoteServerAdded(remoteServer);
            } catch (SpectrumException e) {
                throw failure(e, "errorCreatingRemoteServer", remoteServer.getName());
            }
        } finally {
            // Runs after success and failure alike, so a failed add frees the name and the add can
            // be retried.
            synchronized (this) {
                addingNames.remove(name);
            }
        }
    }

    @Override
    public void updateRemoteServer(RemoteServer remoteServer) {
        RemoteServer current;
        synchronized (this) {
            // Looked up by id, so an update with an unknown or missing id fails even when a server
            // with that name exists.
            current = remoteServers.get(remoteServer.getId());
            if (current == null) {
                throw new SpectrumLocalizedRuntimeException("No remote server with id " + remoteServer.getId(),
                        ERRORS + "unableToFindRemoteServer", LocalizedErrorInfo.params(new KeyValue("name", remoteServer.getName())));
            }
            // Passing the stored entry lets the server keep its own name, because check ignores a
            // name match on that same object.
            check(remoteServer, current);
        }
        // the client never gets the password back: an unchanged address keeps the stored one
        if (remoteServer.getPassword() == null && Objects.equals(current.getHost(), remoteServer.getHost())
                && current.getPort() == remoteServer.getPort()) {
            // Example: the host is unchanged and the port is 8080 on both sides with a null
            // password, so the stored password is copied. If the port became 8443, the password
            // would stay null.
            remoteServer.setPassword(current.getPassword());
        }
        remoteServer.setVersion(readVersion(remoteServer));
        try {
            remoteServerRuntimePublisher.remoteServerUpdated(current, remoteServer);
        } catch (SpectrumException e) {
            throw failure(e, "errorUpdatingRemoteServer", remoteServer.getName());
        }
    }

    @Override
    public void removeRemoteServer(String name) {
        RemoteServer remoteServer = getRemoteServerByName(name);
        if (remoteServer == null) {
            throw new SpectrumLocalizedRuntimeException("No remote server named " + name,
                    ERRORS + "unableToFindRemoteServer", LocalizedErrorInfo.params(new KeyValue("name", name)));
        }
        try {
            remoteServerRuntimePublisher.remoteServerRemoved(remoteServer);
        } catch (SpectrumException e) {
            throw failure(e, "errorRemovingRemoteServer", name);
        }
    }

    @Override
    public void testRemoteServer(RemoteServer remoteServer) {
        boolean reached;
        try {
            reached = remoteServerRuntimeProvider.testRemoteServer(remoteServer);
        } catch (RemoteServerException e) {
            throw failure(e, "errorTestingRemoteServer", remoteServer.getName());
        }
        if (!reached) {
            throw new SpectrumLocalizedRuntimeException("Unable to connect to remote server " + remoteServer.getName()
                    + " at " + remoteServer.getBaseUrl(), ERRORS + "errorTestingRemoteServer",
                    LocalizedErrorInfo.params(new KeyValue("name", remoteServer.getName())));
        }
        // the runtime's test reaches the server; reading its version checks the account too
        readVersion(remoteServer);
    }

    /** Reads every server's version again and lets the runtime reload it; names the servers that failed. */
    @Override
    public void refreshRemoteServers() {
        List<String> failed = new ArrayList<String>();
        // Iterates a snapshot, so callbacks that change the map during the loop do not disturb it.
        // Each version is set on the stored object itself before it is published.
        for (RemoteServer remoteServer : listRemoteServers()) {
            try {
                remoteServer.setVersion(readVersion(remoteServer));
                remoteServerRuntimePublisher.remoteServerRefreshed(remoteServer);
            } catch (SpectrumException | RuntimeException e) {
                // One failure does not stop the loop; each failure adds "name (message)", so two
                // failures end up as a list like [a (x), b (y)] in one exception.
                failed.add(remoteServer.getName() + " (" + e.getMessage() + ")");
            }
        }
        if (!failed.isEmpty()) {
            throw new SpectrumLocalizedRuntimeException("Unable to refresh remote servers: " + failed,
                    ERRORS + "errorRefreshingRemoteServers", LocalizedErrorInfo.params(new KeyValue("servers", failed.toString())));
        }
    }

    @Override
    public synchronized void remoteServerAdded(RemoteServer remoteServer) {
        remoteServers.put(remoteServer.getId(), remoteServer);
    }

    @Override
    public synchronized void remoteServerUpdated(RemoteServer currentRemoteServer, RemoteServer updatedRemoteServer) {
        // Removing first drops the entry under the old id if the id changed; when the id is the
        // same, the server moves to the end of the order.
        remoteServers.remove(currentRemoteServer.getId());
        remoteServers.put(updatedRemoteServer.getId(), updatedRemoteServer);
    }

    @Override
    public synchronized void remoteServerRemoved(RemoteServer remoteServer) {
        remoteServers.remove(remoteServer.getId());
    }

    @Override
    public synchronized void remoteServerRefreshed(RemoteServer remoteServer) {
        remoteServers.put(remoteServer.getId(), remoteServer);
    }

    /** A name, host and port are required; the name is unique among remote servers and not this server's. */
    private void check(RemoteServer remoteServer, RemoteServer current) {
        // The tests run in order and only the first problem is reported; for example, a named
        // server with a host and port 0 or 70000 fails as having no valid port.
        String name = remoteServer.getName();
        String problem = null;
        if (name == null || name.trim().isEmpty()) {
            problem = "A remote server needs a name";
        } else if (remoteServer.getHost() == null || remoteServer.getHost().trim().isEmpty()) {
            problem = "Remote server " + name + " needs a host";
        } else if (remoteServer.getPort() <= 0 || remoteServer.getPort() > 65535) {
            problem = "Remote server " + name + " has no valid port: " + remoteServer.getPort();
        } else if (name.equals(localServer.getName())) {
            problem = "The name " + name + " is this server's";
        } else {
            RemoteServer named = getRemoteServerByName(name);
            // Compares by identity, so only the exact stored object passed in as current is
            // exempt; a new server fails on any existing name.
            if (named != null && named != current) {
                problem = "A remote server named " + name + " exists already";
            }
        }
        if (problem != null) {
            throw new SpectrumLocalizedRuntimeException(problem, ERRORS + "invalidRemoteServer",
                    LocalizedErrorInfo.params(new KeyValue("name", name)));
        }
    }

    /** The platform version the server reports to its account; fails if it cannot be reached or refuses the account. */
    private String readVersion(RemoteServer remoteServer) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(remoteServer.getBaseUrl() + VERSION_PATH).openConnection();
            // The request is fully prepared before getResponseCode opens the connection, because
            // HttpURLConnection rejects request properties once it is connected.
            new RemoteServerEntry(remoteServer).authorize(con);
            con.setRequestProperty("Accept", "application/json");
            // The timeout is in seconds and is converted to milliseconds, so 30 becomes 30000 for
            // both connecting and reading; zero or less leaves the connection's defaults.
            if (remoteServer.getConnectionTimeout() > 0) {
                con.setConnectTimeout(remoteServer.getConnectionTimeout() * 1000);
                con.setReadTimeout(remoteServer.getConnectionTimeout() * 1000);
            }
            try {
                // Any status other than 200, including a refused account, becomes a
                // RemoteServerException that the outer catch wraps.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new RemoteServerException("Remote server " + remoteServer.getName() + " answered HTTP "
                            + con.getResponseCode() + " with its account");
                }
                try (InputStream in = con.getInputStream()) {
                    JsonNode version = objectMapper.readTree(in);
                    // For a JSON object or array, the first element's text is the version, so
                    // {"version":"x"} gives x; a plain JSON value gives its own text.
                    return version.isContainerNode() ? version.elements().next().asText() : version.asText();
                }
            } finally {
                con.disconnect();
            }
        } catch (IOException | RemoteServerException e) {
            // Network errors and status failures share the errorTestingRemoteServer key, even when
            // they happen during add, update or refresh.
            throw failure(e, "errorTestingRemoteServer", remoteServer.getName());
        }
    }

    /**
     * Builds a localized exception that carries the cause's message, the prefixed key and the
     * server name, and attaches the cause with initCause so its stack trace is kept.
     */
    private static SpectrumLocalizedRuntimeException failure(Exception e, String key, String name) {
        SpectrumLocalizedRuntimeException failure = new SpectrumLocalizedRuntimeException(e.getMessage(), ERRORS + key,
                LocalizedErrorInfo.params(new KeyValue("name", name)));
        failure.initCause(e);
        return failure;
    }
}
