/*
 * The constructor binds the server socket, and setExecutor must be called before run. run blocks
 * in accept and hands each socket to the executor, where serve answers requests through the
 * gateway until the client closes. The volatile stopped flag is shared by the accept loop and
 * every connection task. stop sets it and closes the server socket, which wakes accept. Each serve
 * call owns its socket and closes it when it ends.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl.socket;

import com.g1.dcg.gateway.Gateway;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accepts TCP connections and serves each on the executor. A client writes serialized
 * ServiceRequest objects and reads one serialized ServiceResponse back for each; a failed request
 * gets a response carrying the error. Only platform, stage and JDK classes are accepted from the
 * stream.
 */
public class SocketListenerEngine implements Runnable {
    private static final Log log = LogFactory.getLog(SocketListenerEngine.class);
    /**
     * Allows an object graph depth of 64 and classes under java, com.pb.spectrum and com.g1. The
     * final !* rejects every other class, which makes readObject throw and ends that connection.
     */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "maxdepth=64;java.**;com.pb.spectrum.**;com.g1.**;!*");

    private final Gateway gateway;
    private final ServerSocket serverSocket;
    private ThreadPoolExecutor executor;
    private volatile boolean stopped;

    public SocketListenerEngine(Gateway gateway, int port, int backlog) throws IOException {
        this.gateway = gateway;
        this.serverSocket = new ServerSocket(port, backlog);
    }

    public void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                final Socket socket = serverSocket.accept();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (SocketException e) {
                // Closing the server socket in stop makes accept throw SocketException. Because
                // stopped is set first, that shutdown is not logged as an error.
                if (!stopped) {
                    log.error("Socket gateway stopped accepting connections", e);
                }
                return;
            } catch (IOException e) {
                // Any other accept failure loses only that one connection, and the loop goes on.
                log.warn("Socket gateway could not accept a connection", e);
            }
        }
    }

    private void serve(Socket socket) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The output stream is created and flushed first because the ObjectInputStream
            // constructor blocks until it reads the peer's stream header. If both sides waited for
            // input first, they would deadlock.
            out.flush();
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            in.setObjectInputFilter(FILTER);
            while (!stopped) {
                Object received;
                try {
                    received = in.readObject();
                } catch (EOFException e) {
                    // End of stream between objects means the client closed its side. The loop
                    // ends, and the finally block closes the socket.
                    break;
                }
                ServiceResponse response;
                if (received instanceof ServiceRequest) {
                    ServiceRequest request = (ServiceRequest) received;
                    try {
                        response = gateway.process(request);
                    } catch (Exception e) {
                        log.debug("Service request failed", e);
                        response = new ServiceResponse();
                        response.setServiceName(request.getServiceName());
                        // A null exception message becomes the text null.
                        response.setError(String.valueOf(e.getMessage()));
                    }
                } else {
                    response = new ServiceResponse();
                    response.setError("Expected a service request");
                }
                out.writeObject(response);
                // reset clears the stream's table of written objects, so each response is written
                // in full and the table does not grow over a long connection.
                out.reset();
                out.flush();
            }
        } catch (Exception e) {
            log.debug("Socket gateway connection ended", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                log.debug("Closing socket", e);
            }
        }
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            log.debug("Closing server socket", e);
        }
    }
}
