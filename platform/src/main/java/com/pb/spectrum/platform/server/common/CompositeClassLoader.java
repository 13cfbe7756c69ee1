/*
 * Builds on the JDK's parent-first delegation: loadClass asks the parent and then falls back to
 * findClass, which tries each extra loader in turn. Resource lookups follow the same order, and
 * all three lookups read the list through loaders(), so a subclass can change it.
 */
package com.pb.spectrum.platform.server.common;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class loader that asks its parent first and then each of the given loaders in order.
 */
public class CompositeClassLoader extends ClassLoader {

    private final List<ClassLoader> loaders;

    public CompositeClassLoader(ClassLoader parent, Collection<ClassLoader> loaders) {
        super(parent);
        // The collection is copied, so later changes to the caller's collection are not seen. A
        // null collection means no extra loaders, while null entries are kept and skipped at
        // lookup.
        this.loaders = new ArrayList<>(loaders != null ? loaders : Collections.<ClassLoader>emptyList());
    }

    /** The loaders asked after the parent, in order. */
    protected List<ClassLoader> loaders() {
        return loaders;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // The first loader that finds the class wins; only ClassNotFoundException moves on to the
        // next loader, and other errors propagate.
        for (ClassLoader cl : loaders()) {
            if (cl == null) {
                continue;
            }
            try {
                return cl.loadClass(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name) {
        for (ClassLoader cl : loaders()) {
            URL url = cl != null ? cl.getResource(name) : null;
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        // A LinkedHashSet keeps the order in which URLs are first seen and drops a URL reported by
        // two loaders, for example one reached through a shared parent.
        Set<URL> urls = new LinkedHashSet<>();
        for (ClassLoader cl : loaders()) {
            if (cl != null) {
                urls.addAll(Collections.list(cl.getResources(name)));
            }
        }
        return Collections.enumeration(urls);
    }
}
