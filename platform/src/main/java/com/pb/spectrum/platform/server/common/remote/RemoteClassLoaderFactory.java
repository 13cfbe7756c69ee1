/*
 * Builds class loaders that download class bytes from a remote server over HTTP and define them
 * locally. Standard ClassLoader delegation tries the parent first. Only a class the parent cannot
 * find reaches findClass, which turns the binary name into a resource path and gets its URL from
 * findResource. It then opens that URL with the entry's Basic authorization and defines the bytes
 * it downloads. The server's base URL is read again at each lookup.
 */
package com.pb.spectrum.platform.server.common.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Creates class loaders that load the classes a remote server exposes at
 * {@code <base>/classloader/<class path>}.
 */
public class RemoteClassLoaderFactory {

    public static final String CLASSLOADER_PATH = "/classloader/";

    /**
     * A loader for the entry's server; parent null means the thread context class loader.
     */
    public ClassLoader getClassLoader(final RemoteServerEntry entry, ClassLoader parent) {
        // A null parent falls back to the calling thread's context class loader, so delegation
        // still goes through a real parent.
        ClassLoader p = parent != null ? parent : Thread.currentThread().getContextClassLoader();
        return new ClassLoader(p) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                URL url = findResource(name.replace('.', '/') + ".class");
                if (url == null) {
                    throw new ClassNotFoundException(name);
                }
                try {
                    URLConnection con = url.openConnection();
                    // The authorization header has to be set before getInputStream, because that
                    // call sends the request.
                    entry.authorize(con);
                    try (InputStream in = con.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        byte[] bytes = out.toByteArray();
                        return defineClass(name, bytes, 0, bytes.length);
                    }
                } catch (IOException e) {
                    // I/O failures become ClassNotFoundException with the cause kept, which is the
                    // only checked exception findClass may throw.
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            protected URL findResource(String name) {
                try {
                    // Only composes the URL and makes no request; a malformed one yields null,
                    // which findClass reports as ClassNotFoundException.
                    return new URL(entry.getRemoteServer().getBaseUrl() + CLASSLOADER_PATH + name);
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        };
    }
}
