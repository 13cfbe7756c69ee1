package com.g1.dcg.server.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps named class loaders (one per remote server) and offers one loader that looks in the
 * platform's loader first and then in each registered loader in the order they were added.
 */
public class ClassLoaderManager {

	private final Map<String, ClassLoader> loaders = new LinkedHashMap<String, ClassLoader>();

	private final ClassLoader classLoader = new ClassLoader(ClassLoaderManager.class.getClassLoader()) {
		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			for (ClassLoader cl : snapshot()) {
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
			for (ClassLoader cl : snapshot()) {
				URL url = cl.getResource(name);
				if (url != null) {
					return url;
				}
			}
			return null;
		}

		@Override
		protected Enumeration<URL> findResources(String name) throws IOException {
			Set<URL> urls = new LinkedHashSet<URL>();
			for (ClassLoader cl : snapshot()) {
				urls.addAll(Collections.list(cl.getResources(name)));
			}
			return Collections.enumeration(urls);
		}
	};

	public synchronized void register(String name, ClassLoader loader) {
		loaders.put(name, loader);
	}

	public synchronized void unregister(String name) {
		loaders.remove(name);
	}

	public synchronized ClassLoader getNamedClassLoader(String name) {
		return loaders.get(name);
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	private synchronized ArrayList<ClassLoader> snapshot() {
		return new ArrayList<ClassLoader>(loaders.values());
	}
}
