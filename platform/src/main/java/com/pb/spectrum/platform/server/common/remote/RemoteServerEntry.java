package com.pb.spectrum.platform.server.common.remote;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * A remote server as this server uses it: services of the remote server are reached through
 * HTTP invoker proxies at {@code <base>/remoting/<interface simple name>}, signed in with the
 * server's credentials.
 */
public class RemoteServerEntry {

    public static final String REMOTING_PATH = "/remoting/";

    private final RemoteServer remoteServer;

    public RemoteServerEntry(RemoteServer remoteServer) {
        this.remoteServer = remoteServer;
    }

    public RemoteServer getRemoteServer() {
        return remoteServer;
    }

    /** Name the class loader of this server is registered under. */
    public String getClassLoaderName() {
        return "RemoteServer." + remoteServer.getId();
    }

    /** A proxy of the remote server's service of the given interface. */
    @SuppressWarnings("unchecked")
    public <T> T createService(Class<T> serviceInterface) {
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        factory.setServiceInterface(serviceInterface);
        factory.setServiceUrl(remoteServer.getBaseUrl() + REMOTING_PATH + serviceInterface.getSimpleName());
        factory.setBeanClassLoader(serviceInterface.getClassLoader());
        factory.setHttpInvokerRequestExecutor(new SimpleHttpInvokerRequestExecutor() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
                super.prepareConnection(connection, contentLength);
                authorize(connection);
                if (remoteServer.getConnectionTimeout() > 0) {
                    connection.setConnectTimeout(remoteServer.getConnectionTimeout() * 1000);
                }
            }
        });
        factory.afterPropertiesSet();
        return (T) factory.getObject();
    }

    /** Sets the Basic authorization of the server's account on a connection. */
    public void authorize(URLConnection connection) {
        if (remoteServer.getUsername() != null) {
            String credentials = remoteServer.getUsername() + ":" + (remoteServer.getPassword() != null ? remoteServer.getPassword() : "");
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
