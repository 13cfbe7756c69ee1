package com.g1.dcg.server.classloader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pb.spectrum.platform.server.common.CompositeClassLoader;

/**
 * Keeps named class loaders (one per remote server) and offers one loader that looks in the
 * platform's loader first and then in each registered loader in the order they were added.
 */
public class ClassLoaderManager {

	private final Map<String, ClassLoader> loaders = new LinkedHashMap<String, ClassLoader>();

	private final ClassLoader classLoader = new CompositeClassLoader(ClassLoaderManager.class.getClassLoader(), null) {
		@Override
		protected List<ClassLoader> loaders() {
			return snapshot();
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
