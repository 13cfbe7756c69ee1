/*
 * Opens a DataMapInput for a file or http URL, with class loaders set up so deserialization can
 * find types from the type runtime and the class loader manager. create opens a raw stream by
 * protocol, buffers it, builds a composite class loader and wraps the result in an
 * InputStreamDataMapInput. For http, the GET carries FileHelper's bearer token and must answer
 * 200. Its connection then stays open until the returned input is closed. All collaborators are
 * set through setters; the http path needs httpClient and fileHelper.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.common.CompositeClassLoader;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapIOException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.type.TypeRuntimeManager;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class InputStreamDataMapInputFactory {

    private ClassLoaderManager classLoaderManager;

    private TypeRuntimeManager typeRuntimeManager;

    private HttpClient httpClient;

    private FileHelper fileHelper;

    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    public void setTypeRuntimeManager(TypeRuntimeManager typeRuntimeManager) {
        this.typeRuntimeManager = typeRuntimeManager;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setFileHelper(FileHelper fileHelper) {
        this.fileHelper = fileHelper;
    }

    public DataMapInput create(URL url) throws DataMapIOException {
        try {
            InputStream input;
            String protocol = url.getProtocol();
            if ("file".equals(protocol)) {
                input = createFileInput(url);
            } else if ("http".equals(protocol)) {
                input = createHttpInput(url);
            } else {
                // Not caught by the outer handler, so unsupported schemes reach the caller as
                // IllegalArgumentException rather than DataMapIOException.
                throw new IllegalArgumentException("Unsupported protocol: " + protocol);
            }

            InputStream inputStream = new BufferedInputStream(input);
            try {
                // The loader is built in two optional layers: this class's loader combined with
                // the type runtime loaders, then that result combined with the manager's loader. A
                // layer is skipped when its manager is null, so with neither set the result is
                // just this class's own loader.
                ClassLoader typeMgrClassLoader = typeRuntimeManager != null ?
                        new CompositeClassLoader(getClass().getClassLoader(),
                                new ArrayList<ClassLoader>(typeRuntimeManager.getClassLoaders())) :
                        getClass().getClassLoader();
                ClassLoader cl = classLoaderManager != null ?
                        new CompositeClassLoader(typeMgrClassLoader,
                                Arrays.asList(new ClassLoader[] { classLoaderManager.getClassLoader() })) :
                        typeMgrClassLoader;
                return new InputStreamDataMapInput(inputStream, cl);
            } catch (Throwable t) {
                // Closes the buffered stream, and for http the connection with it, if building the
                // loader or reading the object-stream header fails. The rethrow of Throwable
                // compiles because Java's precise rethrow sees only the checked exceptions this
                // try can throw.
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
                throw t;
            }
        } catch (IOException | TypeRuntimeException e) {
            // Wrapped so callers handle one exception type.
            throw new DataMapIOException(e);
        }
    }

    private InputStream createHttpInput(URL url) throws IOException {
        // Times only the request and the status check; reading the body afterwards is not
        // measured.
        Monitor monitor = MonitorFactory.start("InputStreamDataMapInputFactory.create");
        GetMethod get = new GetMethod(url.toString());
        fileHelper.addAuthentication(get);
        try {
            int status = httpClient.executeMethod(get);
            // Only 200 is accepted; redirects and other 2xx codes throw.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("HttpClient returned error : " + status + ", url=" + url);
            }
        } catch (IOException e) {
            // Released only on failure. On success the connection must stay open for the body
            // stream and is released by HttpClientInputStream.close.
            get.releaseConnection();
            monitor.stop();
            throw e;
        }
        monitor.stop();

        return new HttpClientInputStream(get, get.getResponseBodyAsStream());
    }

    private InputStream createFileInput(URL url) throws IOException {
        return url.openConnection().getInputStream();
    }

    /**
     * Ties the GetMethod to the body stream, so closing the DataMapInput also frees the HTTP
     * connection.
     */
    private class HttpClientInputStream extends FilterInputStream {

        private GetMethod getMethod;

        HttpClientInputStream(GetMethod get, InputStream inputStream) {
            super(inputStream);
            getMethod = get;
        }

        @Override
        public void close() throws IOException {
            getMethod.releaseConnection();
            super.close();
        }
    }
}
