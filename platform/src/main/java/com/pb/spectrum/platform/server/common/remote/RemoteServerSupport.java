/*
 * Registers remote servers by id and passes add, update, refresh and remove events to the
 * configured processors. The entries map keeps the RemoteServerEntry each processor last received,
 * so an update or removal hands back that same entry. The lifecycle methods are synchronized on
 * this object, so events run one at a time. test only probes a server over HTTP and uses no shared
 * state.
 */
package com.pb.spectrum.platform.server.common.remote;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

/**
 * Keeps an entry per remote server and passes each change to every processor, in order.
 * Removal goes through the processors in reverse order.
 */
public class RemoteServerSupport {

    private static final Log log = LogFactory.getLog(RemoteServerSupport.class);

    /**
     * The order of this list matters: add, update and refresh call the processors in list order,
     * and removal calls them in reverse.
     */
    private List<RemoteServerProcessor> processors = new ArrayList<>();
    private final Map<String, RemoteServerEntry> entries = new ConcurrentHashMap<>();

    public void setProcessors(List<RemoteServerProcessor> processors) {
        this.processors = processors;
    }

    public synchronized void remoteServerAdded(RemoteServer remoteServer) throws SpectrumException {
        RemoteServerEntry entry = new RemoteServerEntry(remoteServer);
        // The entry is stored before any processor runs. If a processor throws, the loop stops and
        // later processors never see the server, but the entry stays registered.
        entries.put(remoteServer.getId(), entry);
        for (RemoteServerProcessor processor : processors) {
            processor.processAddEntry(entry);
        }
    }

    public synchronized void remoteServerUpdated(RemoteServer currentServer, RemoteServer updatedServer) throws SpectrumException {
        RemoteServerEntry current = entries.get(currentServer.getId());
        // A server that was never registered still gets an entry built from its current
        // definition, so processors always receive a non-null current entry.
        if (current == null) {
            current = new RemoteServerEntry(currentServer);
        }
        RemoteServerEntry updated = new RemoteServerEntry(updatedServer);
        // Removing the old id before putting the new one handles a changed id. Old id a and new id
        // b leave only b. When the ids match, the new entry simply replaces the old one.
        entries.remove(currentServer.getId());
        entries.put(updatedServer.getId(), updated);
        for (RemoteServerProcessor processor : processors) {
            processor.processUpdateEntry(current, updated);
        }
    }

    /** Removes the server from every processor; a processor failure is logged and the rest go on. */
    public synchronized void remoteServerRemoved(RemoteServer remoteServer) {
        RemoteServerEntry entry = entries.remove(remoteServer.getId());
        if (entry == null) {
            entry = new RemoteServerEntry(remoteServer);
        }
        // Reverse order undoes the add order: with processors P1, P2, P3, removal calls P3, then
        // P2, then P1.
        for (int i = processors.size() - 1; i >= 0; i--) {
            try {
                processors.get(i).processRemoveEntry(entry);
            } catch (SpectrumException | RuntimeException e) {
                log.error("Unable to remove remote server " + remoteServer + " from " + processors.get(i), e);
            }
        }
    }

    /** Reloads what the processors took from the server. */
    public synchronized void remoteServerRefreshed(RemoteServer remoteServer) throws SpectrumException {
        RemoteServerEntry entry = entries.get(remoteServer.getId());
        if (entry == null) {
            // An unknown server is treated as a full add. Because synchronized locks are
            // reentrant, this nested call does not block.
            remoteServerAdded(remoteServer);
            return;
        }
        RemoteServerEntry refreshed = new RemoteServerEntry(remoteServer);
        entries.put(remoteServer.getId(), refreshed);
        for (RemoteServerProcessor processor : processors) {
            processor.processUpdateEntry(entry, refreshed);
        }
    }

    /** Throws RemoteServerException unless the server answers with its account accepted. */
    public void test(RemoteServer remoteServer) throws RemoteServerException {
        if (remoteServer == null) {
            throw new RemoteServerException("No remote server given");
        }
        try {
            // Requests the root path of the server's base URL, only to read the status code.
            HttpURLConnection con = (HttpURLConnection) new URL(remoteServer.getBaseUrl() + "/").openConnection();
            new RemoteServerEntry(remoteServer).authorize(con);
            // The timeout is converted from seconds to milliseconds for both connect and read, so
            // 30 becomes 30000. A value of 0 keeps the connection's defaults.
            if (remoteServer.getConnectionTimeout() > 0) {
                con.setConnectTimeout(remoteServer.getConnectionTimeout() * 1000);
                con.setReadTimeout(remoteServer.getConnectionTimeout() * 1000);
            }
            int code;
            try {
                code = con.getResponseCode();
            } finally {
                // Disconnect in finally releases the connection even when reading the status
                // throws.
                con.disconnect();
            }
            // Only 401 and 403 count as a refused account; any other status, including 404 or 500,
            // passes the test.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new RemoteServerException("Remote server " + remoteServer.getName() + " refused the account (HTTP " + code + ")");
            }
        } catch (IOException e) {
            throw new RemoteServerException("Unable to connect to remote server " + remoteServer.getName() + ": " + e.getMessage(), e);
        }
    }
}
